/*
 * Launches the game activity twice in one Robolectric process, the way a phone would. Each launch
 * puts the Play Store referrer service back in place and runs the activity through its whole
 * lifecycle up to window focus. It then prints the activity's m_adrun and the c2.txt verdict,
 * sends one touch and one key, and tears the activity down. Files written on the first launch are
 * still there for the second.
 */
package com.unity3d.player;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorsarel.classic.mylibrary.ReadFileUtil;
import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the game as a phone would, twice: mvn -B test -Dtest=StartGame -Dunity="-force-gles30".
 * Robolectric is the phone, with the Play Store's install referrer service stand-in on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
    @Test public void play()
    {
        ShadowProcess.setPid((int) ProcessHandle.current().pid()); // analytics reads /proc/<pid>/status
        for (int launch = 1; launch <= 2; launch++)
        {
            // Called before every launch, so each one starts with the non-Play answer and its
            // service binding.
            GetInstallReferrerService.install();
            // Passes the -Dunity system property on as the "unity" extra. If the property is not
            // set, getProperty returns null, so the extra is null.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnityPlayerActivity.class)
                    .putExtra("unity", System.getProperty("unity"));
            // windowFocusChanged(true) comes after visible(), so the engine gets focus only once
            // the activity is fully resumed and shown.
            ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class, intent)
                    .create().start().resume().visible().windowFocusChanged(true);
            UnityPlayerActivity activity = game.get();
            // On the second launch, c2.txt already holds what the first launch stored. The
            // activity reads it back rather than asking the service again.
            System.out.println("launch " + launch + ": m_adrun=" + activity.m_adrun
                    + " rfile(c2.txt)=" + new ReadFileUtil().rfile("c2.txt"));
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
            // Destroying the activity here means the next launch builds a new activity and a new
            // UnityPlayer.
            game.pause().stop().destroy();
        }
    }
}

// Stand-in for the Unity engine's player view: it runs no engine, it only prints each call that
// reaches it, so that a run shows what the activity hands the engine.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
        System.out.println("UnityPlayer: command line " + activity.getIntent().getStringExtra("unity"));
    }

    public void newIntent(Intent intent) { System.out.println("UnityPlayer: newIntent " + intent); }
    public void pause() { System.out.println("UnityPlayer: pause"); }
    public void resume() { System.out.println("UnityPlayer: resume"); }
    public void destroy() { System.out.println("UnityPlayer: destroy"); }
    public void lowMemory() { System.out.println("UnityPlayer: lowMemory"); }
    public void configurationChanged(Configuration config) { System.out.println("UnityPlayer: configurationChanged " + config); }
    public void windowFocusChanged(boolean hasFocus) { System.out.println("UnityPlayer: windowFocusChanged " + hasFocus); }

    public boolean injectEvent(InputEvent event)
    {
        System.out.println("UnityPlayer: injectEvent " + event);
        return true;
    }
}

/*
 * Tests the Unity activity against a UnityPlayer that only prints each call it gets. Every test
 * sends System.out to a buffer and later reads the engine calls back from lines that start with
 * "UnityPlayer: ". The referrer tests use GetInstallReferrerService answers to decide what c2.txt
 * and m_adrun should end up as. They also use deleteFile or wfile to control whether a launch asks
 * the service at all.
 */
package com.unity3d.player;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
    /**
     * Overrides the command-line hook. Test 131 then shows that the hook's result is put back into
     * the intent before UnityPlayer prints it.
     */
    public static class Vulkan extends UnityPlayerActivity
    {
        @Override protected String updateUnityCommandLineArguments(String cmdLine) { return cmdLine + " -force-vulkan"; }
    }

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Kept when the test instance is built, before capture() swaps the stream, so that release()
     * can put the real stdout back for later tests.
     */
    private final PrintStream stdout = System.out;

    @Before public void capture() { System.setOut(new PrintStream(printed, true)); }
    @After public void release() { System.setOut(stdout); }

    /** The calls that reached the engine stand-in, in order. */
    private List<String> engineCalls()
    {
        List<String> calls = new ArrayList<>();
        // Keeps only the word after the prefix. For example, "UnityPlayer: windowFocusChanged
        // false" gives "windowFocusChanged", and the constructor's line gives "command".
        for (String line : printed.toString().split("\n"))
            if (line.startsWith("UnityPlayer: ")) calls.add(line.split(" ")[1]);
        return calls;
    }

    private static <T extends UnityPlayerActivity> ActivityController<T> launch(Class<T> type)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("unity", "-force-gles30");
        // setup() runs create, start, postCreate, resume and visible, so the engine is built and
        // resumed before a test body runs.
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test public void launchShowsTheEngineWithTheHookedCommandLine()
    {
        Vulkan activity = launch(Vulkan.class).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine view must be the first child of the content frame. UnityPlayer's constructor
        // sets currentActivity.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("-force-gles30 -force-vulkan", activity.getIntent().getStringExtra("unity"));
        assertTrue(printed.toString().contains("UnityPlayer: command line -force-gles30 -force-vulkan\n"));
        assertEquals("com.dorsarel.classic.mylibrary", UnityPlayerActivity.m_packname);
    }

    @Test public void lifecycleReachesTheEngine()
    {
        ActivityController<UnityPlayerActivity> game = launch(UnityPlayerActivity.class);
        UnityPlayerActivity activity = game.get();
        // Clears the launch output so only calls made after this point are counted.
        printed.reset();
        game.newIntent(new Intent("again"));
        assertEquals("again", activity.getIntent().getAction());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onLowMemory();
        game.configurationChange(new Configuration());
        game.windowFocusChanged(false).pause().resume().pause().stop().destroy();
        // The three memory calls produce only two lowMemory lines. stop() produces no engine call,
        // while each pause and resume shows up in order, ending with destroy.
        assertEquals(Arrays.asList("newIntent", "lowMemory", "lowMemory", "configurationChanged",
                "windowFocusChanged", "pause", "resume", "pause", "destroy"), engineCalls());
    }

    @Test public void inputReachesTheEngineAndItsAnswerReturns()
    {
        UnityPlayerActivity activity = launch(UnityPlayerActivity.class).get();
        printed.reset();
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, "é", 0, 0)));
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        assertTrue(activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 5, 5, 0)));
        // Each dispatch sends exactly one injectEvent, and its true answer comes back out of
        // dispatch.
        assertEquals(Arrays.asList("injectEvent", "injectEvent", "injectEvent", "injectEvent", "injectEvent"), engineCalls());
        assertTrue(printed.toString().contains("action=ACTION_MULTIPLE"));
    }

    @Test public void firstLaunchStoresTheReferrerServiceVerdict()
    {
        GetInstallReferrerService.install();
        UnityPlayerActivity activity = launch(UnityPlayerActivity.class).get();
        assertEquals("gp no", activity.rfile("c2.txt"));
        // The non-Play answer that install() sets stores "gp no" and leaves ads off.
        assertFalse(activity.m_adrun);

        // Deleting the file makes the next launch ask the service again, because a stored verdict
        // would be reused instead.
        activity.deleteFile("c2.txt");
        // A google-play referrer with nonzero times and version "1.0" meets every condition, so
        // the verdict becomes "gp ok".
        GetInstallReferrerService.answer("utm_source=google-play&utm_medium=organic", 1700000000, 1700000005, "1.0");
        activity = launch(UnityPlayerActivity.class).get();
        assertEquals("gp ok", activity.rfile("c2.txt"));
        assertTrue(activity.m_adrun);
    }

    @Test public void laterLaunchReadsTheStoredVerdictWithoutAsking()
    {
        UnityPlayerActivity first = launch(UnityPlayerActivity.class).get();
        // Without install() there is no service to bind, so the first launch stores nothing.
        assertFalse("no Play Store: nothing stored", first.getFileStreamPath("c2.txt").exists());

        // Writing the verdict by hand stands in for an earlier launch having stored it.
        first.wfile("c2.txt", "gp ok");
        GetInstallReferrerService.install(); // a new request would store "gp no"
        UnityPlayerActivity activity = launch(UnityPlayerActivity.class).get();
        assertTrue(activity.m_adrun);
        assertEquals("gp ok", activity.rfile("c2.txt"));

        activity.wfile("c2.txt", "gp no");
        GetInstallReferrerService.answer("utm_source=google-play", 1, 1, "1.0"); // a new request would store "gp ok"
        activity = launch(UnityPlayerActivity.class).get();
        assertFalse(activity.m_adrun);
        assertEquals("gp no", activity.rfile("c2.txt"));
    }

    @Test public void gwriteStoresGpOkOnlyWhenEveryConditionHolds()
    {
        UnityPlayerActivity activity = launch(UnityPlayerActivity.class).get();
        String play = "utm_source=google-play&utm_medium=organic";
        // Each row is referrer, first long, version, second long. Every row breaks exactly one
        // condition: a referrer without google-play, a zero in either long, or a version that is
        // null, blank or "NULL".
        Object[][] failing = {
                {"utm_source=(not%20set)", 1L, "1.0", 1L},
                {play, 0L, "1.0", 1L},
                {play, 1L, "1.0", 0L},
                {play, 1L, null, 1L},
                {play, 1L, "  ", 1L},
                {play, 1L, "NULL", 1L},
        };
        for (Object[] c : failing)
        {
            // Cleared before each row so that "gp no" is shown to be written by that call, not
            // left from an earlier row.
            activity.deleteFile("c2.txt");
            assertFalse(activity.gwrite((Long) c[1], (String) c[2], (Long) c[3], (String) c[0]));
            // Arrays.toString(c) labels the failing row in the assertion message.
            assertEquals(Arrays.toString(c), "gp no", activity.rfile("c2.txt"));
            assertFalse(activity.m_adrun);
        }
        activity.deleteFile("c2.txt");
        // Called without checking the result, only to confirm that no file appears after the
        // delete just before it.
        activity.gwrite(1, "1.0", 1, null);
        assertFalse("a null referrer writes nothing", activity.getFileStreamPath("c2.txt").exists());

        // This is the same case as the rows above with every condition met, so it stores "gp ok"
        // and turns on m_adrun.
        activity.gwrite(1, "1.0", 1, play);
        assertEquals("gp ok", activity.rfile("c2.txt"));
        assertTrue(activity.m_adrun);
    }
}

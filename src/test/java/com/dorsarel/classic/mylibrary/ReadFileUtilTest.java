/*
 * Checks that a ReadFileUtil made with no arguments reads back a file that the Unity activity
 * wrote into its own app storage.
 */
package com.dorsarel.classic.mylibrary;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReadFileUtilTest
{
    @Test public void rfileJoinsLinesFromTheUnityActivityStorage()
    {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        activity.wfile("save.txt", "gp ok\nx\r\ny");
        // Both "\n" and "\r\n" are dropped, so "gp ok\nx\r\ny" reads back as "gp okxy"; a file
        // that was never written yields "n".
        assertEquals("gp okxy", new ReadFileUtil().rfile("save.txt"));
        assertEquals("n", new ReadFileUtil().rfile("missing.txt"));
    }
}

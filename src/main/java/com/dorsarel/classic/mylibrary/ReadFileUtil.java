/*
 * Reads a text file from the app's private files directory, using the current Unity activity as
 * the Context, and returns its lines joined with no separators. Any failure, including a null
 * activity or a missing file, is printed and gives the text "n" instead of an exception.
 */
package com.dorsarel.classic.mylibrary;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ReadFileUtil {
    /**
     * fn is a name inside the app's files directory, not a path. readLine drops line terminators,
     * so "gp ok\n" comes back as "gp ok" and the two lines "a" and "b" come back as "ab".
     */
    public  String rfile(String fn)
    {

        Context context = UnityPlayer.currentActivity;
        FileInputStream fins = null;
        InputStreamReader insr = null;
        BufferedReader reader = null;
        try
        {
            fins = context.openFileInput(fn);
            insr = new InputStreamReader(fins);
            reader = new BufferedReader(insr);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            return sb.toString();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            // Each stream is closed in its own try, so a failure while closing one does not stop
            // the others from being closed.
            if (insr != null)
            {
                try
                {
                    insr.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (fins != null)
            {
                try
                {
                    fins.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
        // Reached only after an exception, because the try block returns on success.
        return "n";
    }
}

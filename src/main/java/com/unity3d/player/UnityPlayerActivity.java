/*
 * Hosts the Unity player and forwards lifecycle, focus, configuration, memory and input events to
 * it. On creation it also decides whether the install came from Google Play. If c2.txt already
 * exists in the private files directory, its content sets m_adrun. Otherwise the Play install
 * referrer service is queried asynchronously, and gwrite records "gp ok" or "gp no" in that file
 * for later launches. Flurry events report each outcome and are named with the package name held
 * in the static m_packname.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class UnityPlayerActivity extends Activity
{
    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // requestWindowFeature must run before any content is set, so it comes first. Flurry is
        // built before checkGP, which logs events through it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);


        FlurryAgent.Builder builder=new FlurryAgent.Builder();
		builder.withLogEnabled(true);
        builder.build(getApplicationContext(), "YOUR_FLURRY_API_KEY");


       // checkGP returns as soon as it starts an asynchronous connection, so m_adrun may still
       // change after onCreate ends.
       checkGP();
        // unityCommandLine
        String myCommandLine=getIntent().getStringExtra("unity");
        // The rewritten value is put back into the intent extra "unity" before the UnityPlayer is
        // created.
        myCommandLine=updateUnityCommandLineArguments(myCommandLine);
        getIntent().putExtra("unity", myCommandLine);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    /**
     * Sets m_packname first, because fcheck and the referrer callback use it in event names. The
     * referrer query starts only when fcheck reports that c2.txt does not exist yet. Every failure
     * here is printed and swallowed.
     */
    public void checkGP()
    {
        try
        {
            m_packname=getPackageName();

            System.out.println("dev check---->checkGP run 0");
            if(!fcheck(this)) return;
            System.out.println("dev check---->checkGP run 1");

            // The client is final so that the listener can call getInstallReferrer and
            // endConnection on it once setup finishes.
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {


                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    System.out.println("dev check---->onInstallReferrerSetupFinished---->"+responseCode);
                    // Only OK does any work. FEATURE_NOT_SUPPORTED, SERVICE_UNAVAILABLE and any
                    // other code leave c2.txt unwritten, so the check runs again on the next
                    // launch.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            try {
                                // An exception from here on skips the rest of this case, including
                                // endConnection, and also gwrite if gwrite has not run yet.
                                ReferrerDetails response = referrerClient.getInstallReferrer();

                                String referrerUrl = response.getInstallReferrer();
                                System.out.println("dev check---->referrerUrl-->"+referrerUrl);
                                long referrerClickTime = response.getReferrerClickTimestampSeconds();
                                System.out.println("dev check---->getReferrerClickTimestampSeconds-->"+referrerClickTime);
                                long appInstallTime = response.getInstallBeginTimestampSeconds();
                                System.out.println("dev check---->getInstallBeginTimestampSeconds-->"+appInstallTime);
                                boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                                long referrerClickTimeServer = response.getReferrerClickTimestampServerSeconds();
                                long appInstallTimeServer  = response.getInstallBeginTimestampServerSeconds();
                                System.out.println("dev check---->getGooglePlayInstantParam-->"+instantExperienceLaunched);
                                System.out.println("dev check---->getReferrerClickTimestampServerSeconds-->"+referrerClickTimeServer);
                                System.out.println("dev check---->getInstallBeginTimestampServerSeconds-->"+appInstallTimeServer);

                                String installVersion =response.getInstallVersion();

                                // Check whether the install came from Google Play and record the result
                                gwrite(appInstallTime, installVersion,appInstallTimeServer, referrerUrl);
                                System.out.println("dev check---->getInstallVersion-->"+installVersion);
                                // End the connection
                                referrerClient.endConnection();





                                // Timestamps are turned into strings by concatenation. A null
                                // referrerUrl or installVersion is stored as a null value in the map.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("referrerUrl", referrerUrl);
                                params.put("referrerClickTime", ""+referrerClickTime);
                                params.put("getGooglePlayInstantParam", ""+instantExperienceLaunched);
                                params.put("InstallBeginTimestampServerSeconds", ""+appInstallTimeServer);
                                params.put("appInstallTime", ""+appInstallTime);
                                params.put("ver", installVersion);

                                System.out.println("dev check---->mappp-->"+params);
                                // The event name is the package name followed by "-->gpinfo", and
                                // the map supplies its parameters.
                                FlurryAgent.logEvent(m_packname+"-->gpinfo",params);

                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            break;
                    }
                }
                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Only logged; no reconnect is attempted here.
                    System.out.println("dev check---->onInstallReferrerServiceDisconnected");

                }
            });
        }catch (Throwable t)
        {
            t.printStackTrace();
        }
    }


    /**
     * Returns true only when c2.txt does not exist and nothing threw, which means the referrer
     * check still has to run. When the file exists, content starting with "gp ok" sets m_adrun and
     * any other content logs a "no dau" event; false is returned in both cases. An exception also
     * returns false.
     */
    public boolean fcheck(Context c)
    {
        try
        {

            File file = new File(getFilesDir()+"/c2.txt");
            System.out.println("dev check---->file-->"+file.isFile()+"--"+getFilesDir()+"/c2.txt");
            System.out.println("dev check---->file0-->"+file.isFile()+"--"+file.getCanonicalPath());
            if (file.isFile())
            {
                // indexOf(...)==0 tests whether the content starts with the text. "gp ok" passes,
                // while "gp no" and the empty string that rfile gives on a failed read do not.
                if(rfile("c2.txt").indexOf("gp ok")==0)
                {
                    m_adrun = true;
                }
                else
                {
                    FlurryAgent.logEvent(m_packname+" : no dau");
                }
                System.out.println("dev check---->fcheck  adrun-->"+m_adrun);
                return false;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
        return true;
    }



    /**
     * Judges from the referrer data whether the install came from Google Play, logs the verdict,
     * sets m_adrun on success and overwrites c2.txt with "gp ok" or "gp no". It returns false on
     * every path. Example: the referrer "utm_source=google-play&utm_medium=organic", both
     * timestamps equal to 1 and the version "1.0" give "gp ok". The version "NULL" fails the
     * toLowerCase test and gives "gp no".
     */
    public boolean gwrite(long appInstallTime, String installVersion,long appInstallTimeServer, String referrerUrl)
    {
        try
        {

            // type stays "no" unless every condition passes, and it only shapes the event name.
            // For example, success logs the package name followed by "--gp install".
            String type="no";
            String result="gp ok";
            // Every condition must hold: the referrer contains utm_source=google-play, both
            // install-begin timestamps are positive, and installVersion is non-blank and not the
            // text "null". A null referrerUrl throws here, and then nothing is written.
            if(referrerUrl.contains("utm_source=google-play") && appInstallTime>0 && appInstallTimeServer>0 && installVersion != null && !"".equals(installVersion.trim()) && !"null".equals(installVersion.toLowerCase()))
            {
                type="gp";
                FlurryAgent.logEvent(m_packname+"--"+type+" install");
                m_adrun = true;
            }
            else
            {
                result="gp no";
                FlurryAgent.logEvent(m_packname+"--"+type+" install");
            }

            // file is used only by the log lines around wfile. The write itself goes through the
            // name "c2.txt" in the same files directory.
            File file = new File (getFilesDir() +"/c2.txt");
            System.out.println("dev check---->file1-->"+file.isFile()+"--"+file.getAbsolutePath());
            wfile("c2.txt",result);
            System.out.println("dev check---->file2-->"+file.isFile());
            // Reads the file back only to log what was stored.
            System.out.println("dev check---->file3-->"+rfile("c2.txt"));


            System.out.println("dev check---->gwrite  adrun-->"+m_adrun );

        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * MODE_PRIVATE replaces any existing content instead of appending, so c2.txt holds only the
     * latest verdict. The text is written as UTF-8, and failures are printed.
     */
    public void wfile(String fileName,String sin)//写文件操作
    {

        FileOutputStream outputStream = null;
        try
        {
            outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);

            outputStream.write(sin.getBytes("utf-8"));
            outputStream.flush();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the same way as ReadFileUtil.rfile, but uses this activity as the Context and returns
     * the empty string on failure instead of "n". Line breaks are dropped.
     */
    public String rfile(String fn)//读文件操作
    {
        FileInputStream fins = null;
        InputStreamReader insr = null;
        BufferedReader reader = null;
        try
        {
            fins = openFileInput(fn);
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
        return "";
    }
    /**
     * Set to true when the install is judged to come from Google Play, either from c2.txt at
     * startup or from gwrite once the referrer callback runs. Nothing here sets it back to false.
     */
    public boolean m_adrun = false;
    /**
     * Static, so all instances share it; it stays empty until checkGP runs.
     */
    public static  String m_packname = "";

    @Override protected void onNewIntent(Intent intent)
    {
        // Keep the latest intent available and pass it on to Unity.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        // The Unity player is destroyed before the activity's own teardown.
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override protected void onStart()
    {
        super.onStart();

    }

    @Override protected void onStop()
    {
        super.onStop();

    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level is forwarded; lighter and background trim levels are
        // ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to Unity. Other key events take the normal dispatch
        // path, which reaches onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Key, touch and generic motion events are all handed to Unity, and Unity's return value
     * decides whether the event counts as handled.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }


    // To modify unity command line arguments, override this and return new values
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }

    /**
     * Created in onCreate and used by every forwarding method.
     */
    protected UnityPlayer mUnityPlayer;
}

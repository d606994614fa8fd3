// Stand-in for the Play Store's install referrer service, which installreferrer binds to on a phone.
// It answers as for an app that was not installed from Google Play, unless a test's own call to
// answer() sets another answer. install() puts it into Robolectric's phone.
package com.google.android.finsky.externalreferrer;

import android.content.ComponentName;
import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class GetInstallReferrerService extends IGetInstallReferrerService.Stub
{
    static final String PLAY_STORE = "com.android.vending";
    static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private static String referrer;
    private static long installBegin;
    private static long installBeginServer;
    private static String version;

    /** Sets the answer of the next requests. */
    public static void answer(String referrerUrl, long installBeginSeconds, long installBeginServerSeconds, String installVersion)
    {
        referrer = referrerUrl;
        installBegin = installBeginSeconds;
        installBeginServer = installBeginServerSeconds;
        version = installVersion;
    }

    /** Installs the Play Store with this service into the phone, answering as for a non-Play install. */
    public static void install()
    {
        answer("utm_source=(not%20set)&utm_medium=(not%20set)", 0, 0, null);
        PackageInfo store = new PackageInfo();
        store.packageName = PLAY_STORE;
        store.setLongVersionCode(80837300);
        ComponentName name = new ComponentName(PLAY_STORE, GetInstallReferrerService.class.getName());
        ServiceInfo service = new ServiceInfo();
        service.packageName = PLAY_STORE;
        service.name = name.getClassName();
        service.exported = true;
        Application phone = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(phone.getPackageManager());
        packages.installPackage(store);
        packages.addOrUpdateService(service);
        packages.addIntentFilterForService(name, new IntentFilter(ACTION));
        shadowOf(phone).setComponentNameAndServiceForBindService(name, new GetInstallReferrerService());
    }

    /**
     * The request is ignored and each click timestamp repeats its install-begin value; the Play
     * Store reports click and install-begin times separately.
     */
    @Override public Bundle c(Bundle request)
    {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", installBegin);
        details.putLong("install_begin_timestamp_seconds", installBegin);
        details.putBoolean("google_play_instant", false);
        details.putLong("referrer_click_timestamp_server_seconds", installBeginServer);
        details.putLong("install_begin_timestamp_server_seconds", installBeginServer);
        details.putString("install_version", version);
        return details;
    }
}

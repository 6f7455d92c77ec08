/*
 * On each connectivity broadcast, holds the application's Wi-Fi lock while Wi-Fi is available and
 * mobile data is not, and releases it otherwise. This happens only when the application object is
 * ZenvaLinApplication, offline mode is off and AppPrefs reports the feature enabled.
 */
package net.zenvalin.android.clnt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.client.common.AppPrefs;

/*
 * to enable acquireWifiLock
 */
public class SFLNetworkChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        // The cast below needs ZenvaLinApplication. Offline mode or a disabled feature also skips
        // lock handling.
        if (!(appContext instanceof ZenvaLinApplication) || AppPrefs.getInstance().isOfflineMode() || !(AppPrefs.isFeatureEnabled())) {
            return;
        }

        try {
            ConnectivityManager cManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cManager != null) {
                // getNetworkInfo returns null for a network type the device lacks, which the
                // checks below allow for.
                NetworkInfo mobileInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Example: Wi-Fi available with mobile unavailable or absent acquires the lock,
                // while both available releases it. The lock is held only when Wi-Fi is the only
                // available network.
                if (wifiInfo != null && wifiInfo.isAvailable() && (mobileInfo == null || !mobileInfo.isAvailable())) {
                    ((ZenvaLinApplication) appContext).acquireWifiLock();
                }
                else {
                    ((ZenvaLinApplication) appContext).releaseWifiLock();
                }
            }
        }
        catch (Exception e) {
            // Failures are printed and the lock is left in its previous state.
            e.printStackTrace();
        }

    }
}

/*
 * Decides whether the network changed since a recorded state, using a snapshot of the Wi-Fi BSSID
 * and the active flag inherited from SwitchFlag. Both methods are synchronized, so the snapshot
 * and the flag are read and changed under the same monitor.
 */
package net.zenvalin.android.conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import net.zenvalin.http.NetworkType;

class WifiChangeDetector extends SwitchFlag {

    /**
     * Holds the BSSID of the last snapshot. It is empty when Wi-Fi was not connected and is never
     * set to null.
     */
    String bssid = "";

    /**
     * If the ConnectivityManager or WifiInfo is null, bssid is left as it was.
     */
    public synchronized void updateBssid(Context ctx) {
        NetworkInfo lastWifi;
        ConnectivityManager manager;
        WifiManager wm;
        WifiInfo info;

        if (ctx == null) {
            return;
        }

        try {
            manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                lastWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (lastWifi != null && lastWifi.isAvailable() && lastWifi.isConnected()) {
                    wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    info = wm.getConnectionInfo();
                    if (info != null) {
                        bssid = info.getBSSID();
                        if (bssid == null) bssid = "";
                    }
                } else {
                    bssid = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when active was set and the network differs from the caller's last known
     * one. That means no connection, a different type, or a Wi-Fi BSSID other than the snapshot.
     */
    public synchronized boolean hasNetworkChanged(Context ctx, NetworkType lastState, boolean resetActive) {
        boolean ret;
        NetworkInfo mobile, wifi;
        ConnectivityManager manager;
        WifiManager wm;
        WifiInfo info;
        NetworkType currentState;
        String lastBssid;

        // active is read and cleared before the null context check, so a call with a null context
        // still consumes the flag.
        ret = active;
        if (resetActive) active = false;

        if (ctx == null) {
            return false;
        }

        if (!ret) return false;
        try {

            manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                currentState = null;

                // detects mobile connectivity first
                mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobile != null && mobile.isAvailable() && mobile.isConnected()) {
                    currentState = NetworkType.MOBILE;
                }


                wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Wi-Fi is checked after mobile, so when both are connected currentState ends up
                // as WIFI.
                if (wifi != null && wifi.isAvailable() && wifi.isConnected()) {
                    currentState = NetworkType.WIFI;
                    wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    info = wm.getConnectionInfo();
                    if (info != null) {
                        lastBssid = info.getBSSID();
                        if (lastBssid == null) lastBssid = "";
                    } else {
                        lastBssid = "";
                    }
                } else {
                    lastBssid = "";
                }


                // For example, if lastState is MOBILE and Wi-Fi is now connected, this returns
                // true.
                if (currentState == null || lastState != currentState) return true;

                if (currentState == NetworkType.WIFI) {
                    if (!lastBssid.equals(bssid))
                        return true;
                }

            }

        } catch (Exception e) {
            // Any exception is logged and the method reports no change.
            e.printStackTrace();
        }

        return false;
    }
}

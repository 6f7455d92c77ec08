/*
 * Turns Wi-Fi off before starting the hotspot, while the receive controller is absent or
 * unfinished. If Wi-Fi is already off or there is no Wi-Fi manager, the hotspot starts at once.
 * Otherwise each run disables Wi-Fi and retries after 1.5 s, and on the sixth run, after five
 * retries, the hotspot starts regardless.
 */
package net.zenvalin.android.client.view;

class WifiDisableRetry implements Runnable {
    final SFLNearDevReceiveActivity activity;
    String path;
    int retries;

    WifiDisableRetry(final SFLNearDevReceiveActivity act,final String reqPath) {
        activity = act;
        path = "";
        retries = 0;
        path = reqPath;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) return;

        if (null == activity.receiveController || !activity.receiveController.isFinished()) {
            if (null == activity.wifiManager || !activity.wifiManager.isWifiEnabled()) {
                activity.nearDevSession.startHotspot(path, null,false);
                return;
            }

            activity.wifiManager.setWifiEnabled(false);
            if (retries++ < 5) {
                activity.handler7.postDelayed(this, 1500);
            } else {
                activity.nearDevSession.startHotspot(path, null,false);
            }
        }
    }
}

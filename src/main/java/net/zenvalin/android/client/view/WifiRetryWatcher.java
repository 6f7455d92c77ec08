/*
 * Watches for Wi-Fi going off during a receive, then records network availability in
 * mobileNetEnabled and, if a network is available, switches mobile data off. scheduleCheck posts a
 * run after 5 ms unless the state is FINISH, and while Wi-Fi stays enabled each run polls again
 * every 3 s.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MediaUtils;

public class WifiRetryWatcher implements Runnable{
    private boolean scheduled;
    final SFLNearDevReceiveActivity activity;
    private int attempts;

    public WifiRetryWatcher(SFLNearDevReceiveActivity act) {
        activity = act;
        scheduled = false;
        attempts = 0;
    }

    private void schedule(long milis) {
        if (!scheduled) {
            scheduled = true;
            activity.handler7.postDelayed(this,milis);
        }
    }

    public void scheduleCheck() {
        if (ReceiveState.FINISH != activity.receiveState) {
            schedule(5);
        }
    }

    @Override
    public void run() {
        scheduled = false;
        ++attempts;

        // attempts is never reset in this class, so across all checks at most 20 runs do any work.
        if (null != activity.wifiManager && ReceiveState.FINISH != activity.receiveState && attempts <= 20) {
            if (!activity.wifiManager.isWifiEnabled()) {
                activity.mobileNetEnabled = MediaUtils.isNetworkAvailable(activity);
                if (activity.mobileNetEnabled) {
                    MediaUtils.setMobileDataEnabled(activity, false);
                }
            } else {
                schedule(3 * 1000);
            }
        }
    }

}

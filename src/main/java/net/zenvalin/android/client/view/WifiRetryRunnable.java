/*
 * Steps the activity through a Wi-Fi reset as a small state machine, one phase per Handler post.
 * finish tears down playback and restores networking, then finishWithMessage shows a finishing
 * dialog, stops the hotspot and schedules run. run turns Wi-Fi off, waits for it to drop, switches
 * it to targetWifiEnabled, and finally calls startRequest(true). waitCount selects the phase and
 * runCount bounds the waiting.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MediaUtils;

public class WifiRetryRunnable implements Runnable {
    final SFLNearDevReceiveActivity activity;

    /**
     * True while a post of this runnable is pending; scheduleNext skips posting when it is set,
     * and run clears it.
     */
    private boolean scheduled;
    private int runCount;
    /**
     * Phase index used by run: 0 turns Wi-Fi off, 1 waits for it to drop, and 2 or more drives it
     * to the target state.
     */
    private int waitCount;
    private boolean targetWifiEnabled;
    boolean finished;

    public WifiRetryRunnable(SFLNearDevReceiveActivity _activity) {
        activity = _activity;
        scheduled = false;
        runCount = 0;
        waitCount = 0;
        targetWifiEnabled = true;
        finished = false;
    }

    private void scheduleNext(long delay) {
        if (!scheduled) {
            scheduled = true;
            activity.handler.postDelayed(this, delay);
        }
    }

    public void setTargetWifiEnabled(boolean targetWifiEnabled) {
        this.targetWifiEnabled = targetWifiEnabled;
    }

    public boolean isFinished() {
        return finished;
    }

    public void finish() {
        // Read before teardown, so mobile data is re-enabled only if no network was available at
        // that point.
        boolean connected = MediaUtils.isNetworkAvailable(activity);

        finished = true;
        if (activity.player != null) {
            activity.player.cancel(true);
        }

        activity.receiveState = ReceiveState.FINISH;

        activity.hideWaitView();

        activity.connectionMonitor.setEnabled(true);
        if (activity.mobileNetEnabled) {
            if (!connected) {
                MediaUtils.setMobileDataEnabled(activity, true);
            }
        }

        finishWithMessage();
    }

    protected void finishWithMessage() {
        Resources res = activity.getResources();

        activity.dismissRequestDialog();
        if (null != res) {
            activity.setRequestMessage(res.getString(R.string.finishing));
        }
        activity.showRequestDialog(0L);
        activity.receiveState = ReceiveState.FINISH;

        if (activity.nearDevSession != null) {
            activity.nearDevSession.stopHotspot();
        }
        // Restarts the state machine at phase 0 one second later.
        waitCount = 0;
        scheduleNext(1000);
    }

    @Override
    public void run() {
        scheduled = false;
        ++runCount;

        // Without a WifiManager, the Wi-Fi steps are skipped and the next request starts at once.
        if (null == activity.wifiManager) {
            activity.dismissRequestDialog();
            activity.startRequest(true);
        } else if (0 >= waitCount) {
            activity.nearDevSession.stopHotspot();

            if (!activity.wifiManager.isWifiEnabled()) {
                ++waitCount;
                scheduleNext(1500);
            } else {
                activity.wifiManager.setWifiEnabled(false);
                ++waitCount;
                scheduleNext(1500);
            }
        } else if (1 >= waitCount) {
            if (!activity.wifiManager.isWifiEnabled()) {
                ++waitCount;
            } else if (20 < runCount) {
                ++waitCount;
            }

            if (1 < waitCount) {
                // Resetting runCount gives phase 2 its own budget of 20 runs.
                runCount = 0;
                activity.wifiManager.setWifiEnabled(targetWifiEnabled);
                scheduleNext(1000);
            } else {
                scheduleNext(2000);
            }
        } else {
            // Re-applies the target every 2000 ms until Wi-Fi matches it or runCount exceeds 20,
            // then starts the next request.
            if ((targetWifiEnabled != activity.wifiManager.isWifiEnabled()) && 20 >= runCount) {
                activity.wifiManager.setWifiEnabled(targetWifiEnabled);
                scheduleNext(2000);
            } else {
                activity.dismissRequestDialog();
                activity.startRequest(true);
            }
        }
    }
}

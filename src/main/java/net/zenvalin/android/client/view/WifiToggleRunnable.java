/*
 * Shuts a send session down and cycles Wi-Fi off and then to targetWifiEnabled, polling through
 * the activity's handler. finishTask stops loaders, shows the finishing dialog and turns Wi-Fi
 * off. run then waits for the off state and applies the target. Once the target matches or retries
 * run out, it dismisses the dialog and calls startRequest(true). The scheduled flag keeps schedule
 * from posting a second pending run.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

public class WifiToggleRunnable implements Runnable
{
    final SFLNearDevSendActivity activity;
    private boolean scheduled;
    /**
     * Counts run passes, and more than 20 ends the waiting in either phase.
     */
    private int attempts;
    /**
     * Zero while still waiting for Wi-Fi to go off, and positive once the off step is done and the
     * target is being applied.
     */
    private int disableTries;
    private boolean targetWifiEnabled;

    public WifiToggleRunnable(SFLNearDevSendActivity activity) {
        this.activity = activity;
        this.scheduled = false;
        this.attempts = 0;
        this.disableTries = 0;
        this.targetWifiEnabled = true;
    }

    private void schedule(long l)
    {
        if( !scheduled )
        {
            scheduled = true;
            activity.handler.postDelayed(this, l);
        }
    }

    public void finishTask()
    {
        if(activity.thumbLoader != null)
            activity.thumbLoader.stop();
        activity.cancelTask();
        activity.stage = SendStep.FINISH;
        Resources resources = activity.getResources();
        if(resources != null)
            activity.setRequestMessage(resources.getString(R.string.finishing));
        if(activity.isRequestShown())
            activity.dismissRequestDialog();
        activity.showRequestDialog(0L);
        if(activity.peerConnector != null)
            activity.peerConnector.removeConfiguredNetwork(activity.peerConnector.getConnectedSsid());
        disableTries = 0;
        activity.stage = SendStep.FINISH;
        activity.refreshUi();
        // If Wi-Fi is already off or there is no manager, the off step is marked done, so the run
        // 5 ms later skips straight to checking the target state.
        if(activity.wifiManager == null || !activity.wifiManager.isWifiEnabled()){
            disableTries++;
        }else {
            activity.wifiManager.setWifiEnabled(false);
        }
        schedule(5);
    }

    public void setTargetWifiEnabled(boolean l)
    {
        targetWifiEnabled = l;
    }

    // Turns Wi-Fi off, then back to the target state, retrying until it matches or attempts run out
    public void run(){
        scheduled = false;
        attempts++;
        if(activity.wifiManager == null){
            activity.dismissRequestDialog();
            activity.startRequest(true);
        }
        else if(disableTries <= 0){
            boolean wifEnab = activity.wifiManager.isWifiEnabled();
            if (!wifEnab) {
                disableTries++;
            }else if(attempts > 20){
                disableTries++;
            }
            if( disableTries > 0 )
            {
                activity.wifiManager.setWifiEnabled(targetWifiEnabled);
                // Resetting attempts gives the target phase its own 20 tries. For example, with
                // Wi-Fi off by pass 1 and a target of true, attempts becomes 0. The next pass a
                // second later counts 1 and finishes if Wi-Fi is on, or else re-sends every 2 s.
                attempts=0;
                schedule(1000);
            } else{
                schedule( 2000);
            }
        }else {
            System.out.println("1. >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Activity Finish count : " + attempts + ", wifi enabled : " + targetWifiEnabled);
            if( targetWifiEnabled != activity.wifiManager.isWifiEnabled() && attempts  <= 20) {
                System.out.println("2. >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Activity Finish count : " + attempts);
                activity.wifiManager.setWifiEnabled(targetWifiEnabled);
                schedule(2000);
            } else {
                activity.dismissRequestDialog();
                activity.startRequest(true);
            }
        }
    }

}

/*
 * Result callback for a Wi-Fi P2P connect request. Failure closes the request dialog and shows a
 * retry toast, and success moves the activity to the CONNECT stage.
 */
package net.zenvalin.android.client.view;

import android.net.wifi.p2p.WifiP2pManager;
import android.widget.Toast;

class ConnectActionListener implements WifiP2pManager.ActionListener {
    final SFLNearDevSendActivity activity;

    ConnectActionListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public void onFailure(int i) {
        activity.dismissRequestDialog();
        Toast.makeText(activity, "Connect failed. Retry.", Toast.LENGTH_SHORT).show();
    }

    public void onSuccess() {
        // A session already in FINISH keeps that stage, so a late success cannot pull the UI back.
        if (activity.stage != SendStep.FINISH) {
            activity.stage = SendStep.CONNECT;
            activity.refreshUi();
        }
    }
}

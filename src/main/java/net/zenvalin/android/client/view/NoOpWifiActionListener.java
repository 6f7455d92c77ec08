/*
 * Wi-Fi P2P action callback that ignores both success and failure, for requests whose result needs
 * no handling.
 */
package net.zenvalin.android.client.view;

import android.net.wifi.p2p.WifiP2pManager;

class NoOpWifiActionListener implements WifiP2pManager.ActionListener {
    final SFLNearDevSendActivity activity;

    NoOpWifiActionListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public void onFailure(int i) {
    }

    public void onSuccess() {
    }
}

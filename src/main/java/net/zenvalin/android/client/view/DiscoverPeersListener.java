/*
 * Result callback for peer discovery that only logs the outcome. On failure it also clears the
 * activity's peerDiscoveryActive flag, so discovery is no longer marked as running.
 */
package net.zenvalin.android.client.view;

import android.net.wifi.p2p.WifiP2pManager;

class DiscoverPeersListener implements WifiP2pManager.ActionListener {
    final SFLNearDevSendActivity activity;

    DiscoverPeersListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public void onFailure(int i) {
        System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ descoverPeers Failed");
        activity.peerDiscoveryActive = false;
    }

    public void onSuccess() {
        System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ descoverPeers Success");
    }
}

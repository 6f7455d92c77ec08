package net.zenvalin.android.client.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Wi-Fi Direct events of the near-device send screen: a changed peer list fills the device list,
 * and a formed group hands the group owner's address to GroupInfoListener, which starts the
 * connection.
 */
class P2pStateReceiver extends BroadcastReceiver implements WifiP2pManager.PeerListListener {

	final SFLNearDevSendActivity activity;
	private final GroupInfoListener groupListener;

	P2pStateReceiver(SFLNearDevSendActivity activity) {
		this.activity = activity;
		this.groupListener = new GroupInfoListener(activity);
	}

	static IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		WifiP2pManager manager = activity.wifiP2pManager;
		if (null == manager || null == activity.p2pChannel || null == action) {
			return;
		}
		if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			manager.requestPeers(activity.p2pChannel, this);
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			if (null != info && info.isConnected()) {
				manager.requestConnectionInfo(activity.p2pChannel, groupListener);
			}
		} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
			activity.peerDiscoveryActive = (WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED == state);
		}
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		activity.runOnUiThread(new DeviceListUpdateTask(activity, null == peers ? null : peers.getDeviceList(), false));
	}
}

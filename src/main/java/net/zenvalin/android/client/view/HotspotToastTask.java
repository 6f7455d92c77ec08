/*
 * Runnable that shows a short toast with the hotspot SSID it was built with, using the owning
 * connect task's activity as the context.
 */
package net.zenvalin.android.client.view;

import android.widget.Toast;

class HotspotToastTask implements Runnable {

	final NearDevSendConnectTask owner;
	private final String ssid;

	HotspotToastTask(NearDevSendConnectTask owner, String ssid) {
		this.owner = owner;
		this.ssid = ssid;
	}

	@Override
	public void run() {
		Toast.makeText(owner.activity, "Connect to Hotspot 2:" + this.ssid,
				Toast.LENGTH_SHORT).show();
	}
}

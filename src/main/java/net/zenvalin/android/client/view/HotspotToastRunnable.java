/*
 * Shows a short toast on the connect task's activity naming the hotspot SSID being rejoined; it is
 * posted through runOnUiThread from the worker thread.
 */
package net.zenvalin.android.client.view;

import android.widget.Toast;

class HotspotToastRunnable implements Runnable {
    final NearDevSendConnectTask task;
    private final String hotspotSsid;

    HotspotToastRunnable(NearDevSendConnectTask task, String hotspotSsid) {
        this.task = task;
        this.hotspotSsid = hotspotSsid;
    }

    @Override
    public void run()
    {
        Toast.makeText(task.activity, "Connect to Hotspot 1:" + hotspotSsid, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Receives scan results and hands them to a DeviceListUpdateTask run on the activity's UI thread,
 * so list views are touched only there.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import net.zenvalin.android.client.common.ScanCallback;

class DeviceListListener implements ScanCallback {
    final SFLNearDevSendActivity activity;

    DeviceListListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanResults(List list) {
        activity.runOnUiThread(new DeviceListUpdateTask(activity, list, true));
    }
}

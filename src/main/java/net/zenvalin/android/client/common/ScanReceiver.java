/*
 * Delivers one batch of scan results to the callback from setScanCallback, then unregisters
 * itself.
 */
package net.zenvalin.android.client.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Helper class of {@link WifiHelper} to capture scan results.
 */
class ScanReceiver extends BroadcastReceiver {

	final WifiHelper wifiHelper;
	ScanReceiver(WifiHelper wifiHelper) {
		super();
		this.wifiHelper = wifiHelper;
	}

    private ScanCallback callback = null;
    private boolean filterUnknown = false;

    public void setScanCallback( boolean filterUnknown, ScanCallback callback) {
	    this.filterUnknown = filterUnknown;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both fields are read once, so the callback and filter used belong to the same
        // setScanCallback call.
        ScanCallback callbackCopy = this.callback;
	    boolean filterUnknownCopy = this.filterUnknown;
        if (callbackCopy != null) {
            // Results are fetched again, sorted strongest first, and a null list reaches the
            // callback as an empty one.
            callbackCopy.onScanResults(WifiHelper.sortByStrength(wifiHelper.getScanResults(),filterUnknownCopy));
	        if (wifiHelper.context != null) wifiHelper.context.unregisterReceiver(this);
            // Clearing the flag tells WifiHelper no receiver is left to remove.
            wifiHelper.receiverRegistered = false;
        }
    }
}

/*
 * Runnable that replaces one kind of entry in the activity's device list and then resets the
 * connect UI. With add true the items replace the Wi-Fi scan results, otherwise the Wi-Fi Direct
 * peers. It then dismisses the request dialog and clears connectStarted, the flag the scan loop
 * checks before dismissing.
 */
package net.zenvalin.android.client.view;

import java.util.Collection;

import net.zenvalin.android.client.common.MediaUtils;

class DeviceListUpdateTask implements Runnable {

	final SFLNearDevSendActivity activity;
	
	private boolean add = false;
	private Collection items = null;
	
	DeviceListUpdateTask(SFLNearDevSendActivity activity, Collection items, boolean add) {
		this.activity = activity;
		this.add = add;
		this.items = items;
	}
	
	@Override
	public void run() { 
		if (this.add) { 
			activity.deviceAdapter.setScanResults(items, true);

		} else { 
			activity.deviceAdapter.setP2pDevices(items, true);
		}
		items = null;
		activity.dismissRequestDialog();
		activity.connectStarted = false;

		// The no-result view is animated one way when the list has entries and the other way when
		// it is empty.
		if (activity.deviceAdapter.getCount() > 0) {
			MediaUtils.animateViewSlide(activity.noResultView, null, false, false);
		}
		else if (activity.noResultView != null) { 
			MediaUtils.animateViewSlideBack(activity.noResultView, null, true, false);
		}
	}
}

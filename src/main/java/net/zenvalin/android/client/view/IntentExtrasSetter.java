/*
 * Adds the owning ServiceCommand's filter and file-handling mode to each launch intent, reading
 * those fields at call time, and leaves out FILTER when the filter is null.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import net.zenvalin.android.client.common.IntentCallback;

class IntentExtrasSetter implements IntentCallback {
	final ServiceCommand owner;
	IntentExtrasSetter(ServiceCommand requester) {
		owner = requester;
	}
	
	@Override
	public void onIntent(Intent intent) {
		if (null != intent) {
			if (null != owner.filter) {
				intent.putExtra("FILTER", owner.filter);
			}
			
			intent.putExtra("FILEHANDLEMODE", owner.fileHandleMode);
		}
	}
};

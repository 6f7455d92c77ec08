package net.zenvalin.android.client.view;

import android.support.v7.widget.aa;
import android.support.v7.widget.ab;

/**
 * Resets the owning activity's popupShown flag when invoked; holds no other state.
 */
class DismissListener implements ab {
	final SFLBaseActivity activity;
	DismissListener(SFLBaseActivity requester) {
		activity = requester; 
	}
	
	// Clears the popup flag once the popup has been dismissed.
	@Override
	public void a(aa popup) {
		activity.popupShown = false;
	}
};

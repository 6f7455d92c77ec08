package net.zenvalin.android.client.view;

import android.support.v7.widget.PopupMenu;

/**
 * Resets the owning activity's popupShown flag when invoked; holds no other state.
 */
class DismissListener implements PopupMenu.OnDismissListener {
	final SFLBaseActivity activity;
	DismissListener(SFLBaseActivity requester) {
		activity = requester; 
	}
	
	// Clears the popup flag once the popup has been dismissed.
	@Override
	public void onDismiss(PopupMenu popup) {
		activity.popupShown = false;
	}
};

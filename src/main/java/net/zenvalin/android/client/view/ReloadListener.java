/*
 * Menu handler whose click shows the activity's logout confirmation and consumes the event.
 */
package net.zenvalin.android.client.view;

import android.view.MenuItem;

class ReloadListener implements MenuItem.OnMenuItemClickListener {
	final SFLRecvMsgListActivity activity;
	
	ReloadListener(final SFLRecvMsgListActivity act) {
		activity = act;
	}
	
	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		activity.showLogoutConfirm();
		return true;
	}

}

/*
 * Routes a menu click on the device list activity to its logout confirmation, and returns true to
 * mark the click as handled.
 */
package net.zenvalin.android.client.view;

import android.view.MenuItem;

// Logout Menu Item Listener
class ActionMenuListener implements MenuItem.OnMenuItemClickListener {

	final SFLUserDevListActivity activity;

	ActionMenuListener(SFLUserDevListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		this.activity.showLogoutConfirm();

		return true;
	}

}

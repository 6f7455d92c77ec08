/*
 * Opens SFLSettingActivity from the device list activity's menu. SINGLE_TOP reuses a settings
 * screen already on top instead of creating another, and returning true consumes the click.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

// Settings Menu Item Listener
class SettingMenuListener implements MenuItem.OnMenuItemClickListener {

	final SFLUserDevListActivity activity;

	SettingMenuListener(SFLUserDevListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		Intent i = new Intent(this.activity, SFLSettingActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		this.activity.startActivity(i);

		return true;
	}

}

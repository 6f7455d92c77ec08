/*
 * Opens SFLJobHistoryActivity from the device list menu. SINGLE_TOP keeps repeated taps from
 * stacking copies when that screen is already on top, and returning true ends menu handling.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

// Job History Menu Item Listener
class JobHistoryMenuListener implements MenuItem.OnMenuItemClickListener {

	final SFLUserDevListActivity activity;

	JobHistoryMenuListener(SFLUserDevListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		Intent i = new Intent(this.activity, SFLJobHistoryActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		this.activity.startActivity(i);
		
		return true;
	}

}

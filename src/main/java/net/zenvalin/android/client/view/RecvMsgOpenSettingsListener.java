/*
 * Menu handler that opens SFLSettingActivity from the message list. FLAG_ACTIVITY_SINGLE_TOP
 * reuses the instance already at the top of the task, and returning true marks the click as
 * consumed.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class RecvMsgOpenSettingsListener implements MenuItem.OnMenuItemClickListener {
	final SFLRecvMsgListActivity activity;
	
	RecvMsgOpenSettingsListener(final SFLRecvMsgListActivity act) {
		activity = act;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Intent intent = new Intent(activity, SFLSettingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		return true;
	}
}

/*
 * Menu handler that opens SFLGuidanceActivity from the message list. FLAG_ACTIVITY_SINGLE_TOP
 * reuses the instance already at the top of the task, and returning true marks the click as
 * consumed.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class RecvMsgOpenGuidanceListener implements MenuItem.OnMenuItemClickListener {
	final SFLRecvMsgListActivity activity;
	
	RecvMsgOpenGuidanceListener(final SFLRecvMsgListActivity act) {
		activity = act;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Intent intent = new Intent(activity, SFLGuidanceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		return true;
	}
}

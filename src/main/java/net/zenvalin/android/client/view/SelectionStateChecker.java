/*
 * StopCheck backed by the activity: isStopped returns whatever transferListener.isCancelled3()
 * gives at the time of the call.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.StopCheck;

class SelectionStateChecker implements StopCheck {
    final SFLPTPFSFileListActivity activity;
	
	SelectionStateChecker(SFLPTPFSFileListActivity activity) {
        this.activity = activity;
	}

	@Override
	public boolean isStopped() {
		return activity.transferListener.isCancelled3();
	}
}

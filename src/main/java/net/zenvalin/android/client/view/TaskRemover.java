/*
 * Background thread that deletes one history record and posts the outcome to the UI thread as a
 * TaskRemovedNotifier.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.store.ResultHolder;

class TaskRemover extends Thread {
	final SFLJobHistoryActivity activity;
	short id = 0;

	TaskRemover(SFLJobHistoryActivity activity,short id) {
		super();
		this.activity = activity;
		this.id = 0;

		this.id = id;
	}

	@Override
	public void run() {
		synchronized(activity.busyLock) {
			// activeTaskCount is changed only under busyLock, and the finally block lowers it even
			// if the store throws.
			activity.activeTaskCount++;
		}
		
		try {
			ResultHolder holder = new ResultHolder();
			// The entry is marked first, and the record is deleted only if marking succeeds, so a
			// failed mark leaves the record in place.
			holder.result = activity.taskManager.markShortEntry(id);
			
			if(ResultCode.MRET_SUCCESS==holder.result) {
				holder.result = activity.taskManager.deleteRecord(id);
			}
			
			// Posting keeps all UI work on the handler's thread.
			activity.getHandler().post(new TaskRemovedNotifier(this,holder));
		}
		finally {
			synchronized(activity.busyLock) {
				activity.activeTaskCount--;
			}
		}
	}
}

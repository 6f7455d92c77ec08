/*
 * Runs on the UI thread after TaskRemover finishes. On success, it drops the entry from the task
 * manager and reloads the history; on failure, it shows an alert.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.ResultHolder;

class TaskRemovedNotifier implements Runnable {
	final TaskRemover owner;
	private final ResultHolder result;
	TaskRemovedNotifier(TaskRemover owner,ResultHolder result) {
		this.owner = owner;
		this.result = result;
	}
	
	@Override
	public void run() {
		// busy is cleared first, so the reload below and later actions can proceed.
		owner.activity.busy = false;
		
		if(ResultCode.MRET_SUCCESS==result.result) {
			owner.activity.taskManager
				.removeEntry(owner.id);
			
			// An empty adapter reloads the first 500 rows; otherwise the window already loaded is
			// reloaded.
			if(0==owner.activity.historyAdapter.getCount()) {
				owner.activity.startJobTask(0
					,500);
			}
			else {
				owner.activity.startJobTask(owner.activity
					.historyAdapter.getStartIndex(),
					owner.activity.historyAdapter.getLoadedCount());
				
				int total=owner.activity.historyAdapter
					.getCount();
				
				// When the row count differs from the last one seen, the list selects the last row
				// and remembers the new count.
				if(owner.activity.lastItemCount!=total) {
					
					owner.activity.historyList.setSelection(
						total - 1);
					owner.activity.lastItemCount = total;
				}
			}
		}
		else {
			Resources res = owner.activity.getResources();
			// MRET_ERR_PENDING gets its own message; every other failure shares the generic one.
			String msg = res.getString(result.result==ResultCode
				.MRET_ERR_PENDING ? R.string.taskremove_pendingerr_fail_msg
				: R.string.taskremove_fail_msg);
			owner.activity.showAlert(res.getString(R.string.fail),msg,0,
				true);
		}
	}
}

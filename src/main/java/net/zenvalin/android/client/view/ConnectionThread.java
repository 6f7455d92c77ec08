/*
 * Runs an M3u8ValidateTask for a media url on its own thread and posts the outcome to the
 * activity's handler as a ViewMediaResultRunnable. The task is published as activity.mainTask
 * under mainTaskLock so it can be cancelled from elsewhere.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.M3u8ValidateTask;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;

//------------------------------------------------------------
// background request for a media url; the result is posted to the UI thread
//
class ConnectionThread extends Thread {
	
	final SFLPTPFSSearchResultActivity activity;
	private String url = "";
	
	ConnectionThread(SFLPTPFSSearchResultActivity act, String mediaUrl) {
		activity = act;
		this.url = mediaUrl;
	}
	
	public void run() {		
		BaseResponse br = null;
		CancellableRequest task = null;
		try {
			task = new M3u8ValidateTask(url, 30000);
			// The task is registered and checked under the same lock. If the activity already
			// reports loading at that moment, the task is cancelled before it executes.
			synchronized(activity.mainTaskLock) {
				if (activity.isLoading()) {
					task.cancel();
				}
				activity.mainTask = task;
			}
			task.execute();
			br = (BaseResponse)task.getResponse();
			// A cancelled task keeps its response, but the code becomes MRET_ERR_CANCELED.
			if (task.isCancelled2()) {
				br.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
			}
		}
		catch (Exception e) {
			// a missing response is reported as a failure below
		}
		finally {
			// An exception or a missing response ends here with a fresh ValueResponse marked
			// MRET_ERR_FAIL, so each run posts exactly one result to the UI thread.
			if (br == null) {
				br = new ValueResponse();
				br.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			}
			activity.getHandler().post(new ViewMediaResultRunnable(activity, url, br, 
					false));
		}
	}
}

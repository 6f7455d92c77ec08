/*
 * Runs an UnshareDirTask for one path on a background thread, registers it as activity.searchTask
 * under searchLock, and posts RemoveShareCallback instances to the search handler. The finally
 * block always posts a callback with a null response, which only closes the dialog and resets
 * fetch state. An exception also posts, before that, a failure response that carries the exception
 * message.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.UnshareDirTask;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;

/**
 * Runs UnshareDirTask for path off the UI thread and reports back through RemoveShareCallback on
 * handler.
 */
class OpenDirectoryThread	extends Thread {
	
	final SFLLocalFSSearchResultActivity activity;
	private String path = "";
	
	OpenDirectoryThread(SFLLocalFSSearchResultActivity activity, String path) {
		super();
		this.activity = activity;
		this.path = path;
	}
	
	public void run() {
		CancellableRequest task = null;
		int ret = ResultCode.MRET_ERR_FAIL.getCode();
		boolean commandRet = false;
		try {
			if(path != null) { 
				BaseResponse searchRet = new ValueResponse();
				task = new UnshareDirTask(activity, path, true, "");
				task.setResultListener(new RemoveShareCallback(activity, null, path, false));
				synchronized(activity.searchLock) {
					// If a load is already in progress, the task is cancelled before it is stored
					// and executed.
					if(activity.isLoading()) {
						task.cancel();
					}
					activity.searchTask = task;
				}			
				task.execute();
				searchRet = (BaseResponse)task.getResponse();
				ret = searchRet.getResCode();
				if(ResultCode.MRET_SUCCESS.getCode() == ret) {
					commandRet = true;
				} else if(ResultCode.MRET_ERR_CANCELED.getCode() == ret || ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == ret || ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == ret || ResultCode.MRET_ERR_COMMUNICATION.getCode() == ret || ResultCode.MRET_ERR_PENDING.getCode() == ret || ResultCode.MRET_PENDING.getCode() == ret) {
					//a canceled command still refreshes the list
					commandRet = ResultCode.MRET_ERR_CANCELED.getCode() == ret;
				}
			}
		} catch(Exception e) {
			BaseResponse emptyRet = new ValueResponse();
			emptyRet.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			emptyRet.setResult(e.getMessage());
			activity.getSearchHandler().post(new RemoveShareCallback(activity, emptyRet, path, false));
		} finally {
			activity.getSearchHandler().post(new RemoveShareCallback(activity, null, path, commandRet));
		}
	}
}

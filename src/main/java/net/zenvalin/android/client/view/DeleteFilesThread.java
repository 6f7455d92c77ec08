/*
 * Deletes a list of Subtask paths one at a time on a background thread, then posts one
 * DeleteFileCallback to the activity's search handler. Each delete runs as a DeletePathTask that
 * is stored as activity.searchTask under searchLock, so other code holding that lock can reach the
 * running task. Directories that the file service reports as cached are skipped and recorded as
 * MRET_ERR_SHARED_DIR. The finally block posts the callback on every path, including a null list.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.DeletePathTask;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.Subtask;

/**
 * Deletes each Subtask in turn with DeletePathTask and reports once, through
 * DeleteFileCallback.
 */
class DeleteFilesThread extends Thread {
	
	final SFLLocalFSSearchResultActivity activity;
	
	private List fileList = null;
	
	DeleteFilesThread(SFLLocalFSSearchResultActivity activity, List fileList) {
		super();
		this.activity = activity;
		this.fileList = fileList;
	}
	
	public void run() {
		int ret = ResultCode.MRET_SUCCESS.getCode();
		boolean shouldRefresh = false; 
		String itemName = "";
		try {
			if(fileList == null) {
				return;
			}
			for(int i=0; i<fileList.size(); i++) {
				Subtask target = (Subtask)fileList.get(i);
				itemName = target.getName();
				//Top level shared dirs are not removed
				IPTPFileSvrService fileSvr = activity.waitForFileService();
				// Only the first failure is kept in ret, and later codes are ignored once ret is
				// not MRET_SUCCESS. For example, a cached directory followed by a failed delete
				// reports MRET_ERR_SHARED_DIR.
				if(FileType.TYPE_DIR == target.getState() && fileSvr != null && fileSvr.isCached(itemName)) {
					if(ResultCode.MRET_SUCCESS.getCode() == ret) {
						ret = ResultCode.MRET_ERR_SHARED_DIR.getCode();
					}
				} else {
					CancellableRequest cmdTask = null;
					cmdTask = new DeletePathTask(activity, itemName, true, true, false, false, activity.waitForFileService());
					cmdTask.setResultListener(new DeleteFileCallback( activity, null, itemName, false, false ));
					synchronized(activity.searchLock) {
						activity.searchTask = cmdTask;
					}
					cmdTask.execute();
					// The response code is read right after execute() returns. Both success and
					// cancel set shouldRefresh.
					int resCode = ((BaseResponse)cmdTask.getResponse()).getResCode();
					if(ResultCode.MRET_SUCCESS.getCode() == resCode) {
						shouldRefresh = true;
					}
					else if(ResultCode.MRET_ERR_CANCELED.getCode() == resCode) {
						shouldRefresh = true;
					}
					if(ResultCode.MRET_SUCCESS.getCode() == ret) {
						ret = resCode;
					}
				}
			}
		} catch(Exception e) {
			if(ResultCode.MRET_SUCCESS.getCode() == ret) ret = ResultCode.MRET_ERR_FAIL.getCode();
			e.printStackTrace();
		} finally {
			// When every item succeeds, the posted response is null, so the callback only closes
			// the progress UI. itemName is the last name processed, or empty when the list is null
			// or empty.
			BaseResponse emptyRet = null;
			if(ResultCode.MRET_SUCCESS.getCode() != ret) {
				emptyRet = new ValueResponse();
				emptyRet.setResCode(ret);
			}			
			activity.getSearchHandler().post(new DeleteFileCallback(activity, emptyRet, itemName, true, shouldRefresh));
		}
	}
}

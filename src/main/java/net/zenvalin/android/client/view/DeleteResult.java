/*
 * Carries the outcome of a delete back to the UI thread. Delete tasks call onResult from their
 * worker, and onResult posts a copy of this object holding the response onto the list handler. run
 * then executes there: it can tear down the fetch state and reload the current folder, and it
 * shows a cancel or failure alert for any result other than success or pending. DeleteThread also
 * posts instances directly, including one with a null result for the final refresh step.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class DeleteResult implements Runnable, ResultListener {
	final SFLLocalFSFileListActivity activity;
	BaseResponse result = null;
	String path = "";
	boolean refreshAll = false;
	boolean updateTree = false;
	boolean multiple = false;
	boolean notifyUser = false;

	/*package*/ DeleteResult(
	    SFLLocalFSFileListActivity requestSFLLocalFSFileListActivity, BaseResponse result, String path,
			boolean refreshAll, boolean updateTree, boolean notifyUser, boolean multiple
	) {
		this.activity = requestSFLLocalFSFileListActivity;
		this.result = result;
		this.path = TextUtil.nonNullOrDefault(path,"", false);
		this.refreshAll = refreshAll;
		this.updateTree = updateTree;
		this.notifyUser = notifyUser;
		this.multiple = multiple;
	}

	@Override
  	public ResultCode onResult(NameFilter result) {
		// A new instance is posted rather than storing the response here, so the listener
		// registered on the task keeps its own fields unchanged.
		activity.getListHandler().post(
				new DeleteResult(activity, (BaseResponse) result,
						 this.path, this.refreshAll, this.updateTree, this.notifyUser, this.multiple));
		return ResultCode.MRET_SUCCESS;
	};

	@Override
	public void run() {
		if(this.refreshAll){
			activity.unbindFileService();
			activity.dismissRequestDialog();
			activity.resetFetchState();
		}
		if(this.updateTree){
		    activity.onMessageReceived(activity.getBasePath(), activity.getCurrentQuery().getPath());
		}
		// A null result means the instance only performs the refresh steps above and reports
		// nothing.
		if (result!= null) {
			if (ResultCode.MRET_SUCCESS.getCode() == result
					.getResCode() || ResultCode.MRET_PENDING.getCode() == result
					.getResCode()) {
			} else {
				activity.dismissAlert();
				Resources res = activity.getResources();
				// The method receives notifyUser || multiple as its flag. An empty reply falls
				// through to the generic cancel or failure texts below, which are worded for one
				// entry or for many.
				String msg = activity.getErrorMessage(ResultCode
						.fromCode(result.getResCode()), path, notifyUser || multiple);
				if(!msg.isEmpty()){
					activity.showAlert(res
							.getString(R.string.status_fail), msg, (multiple?1:0), true);
				}else{
					if (ResultCode.MRET_ERR_CANCELED
							.getCode() == result.getResCode()) {
						if(multiple){
							activity.showAlert(res
								.getString(R.string.notify), res
								.getString(R.string.deletemultifilecancel_msg), 0, true);
						}else{
							activity.showAlert(res
								.getString(R.string.notify), res
								.getString(R.string.deletefilecancel_msg_f, TextUtil
										.baseName(path)), 0, true);
						}
					} else {
						if(multiple){
							activity.showAlert(res
								.getString(R.string.status_fail), res
								.getString(R.string.deletemultifilefail_msg), 0, true);
						}else{
							activity.showAlert(res
								.getString(R.string.status_fail), res
								.getString(R.string.deletefilefail_msg_f, TextUtil
										.baseName(path)), 0, true);
						}
					}
				}
			}
		}
	}
};

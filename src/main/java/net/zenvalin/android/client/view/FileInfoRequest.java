/*
 * Carries a getinfo result from a worker thread to the list handler and dispatches it by result
 * code to overridable hooks. As a ResultListener it copies its state into a new instance holding
 * the response and posts that instance; as a Runnable it first closes the progress UI if asked,
 * runs onStart if asked, then picks onSuccess, onCancel or onFailure.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.Toast;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class FileInfoRequest implements Runnable, ResultListener {
    final SFLPTPFSFileListActivity activity;
    /**
     * A null request means run() only does the progress and onStart steps.
     */
    BaseResponse request;
	String path;
	boolean showProgress;
	boolean runAfter;
	
	FileInfoRequest(SFLPTPFSFileListActivity activity, BaseResponse request, String path, boolean showProgress, boolean runAfter) {
        this.activity = activity;
		this.request = null;
		this.path = "";
		this.showProgress = false;
		this.runAfter = false;
		
		this.request = request;
		this.path = TextUtil.nonNullOrDefault(path, "", false);
		this.showProgress = showProgress;
		this.runAfter = runAfter;
	}
	
	@Override
	public ResultCode onResult(NameFilter response) {
		// A fresh instance is posted so the listener's own request field is left as it was.
		FileInfoRequest callback = new FileInfoRequest(activity, (BaseResponse) response, path, showProgress, runAfter);
		activity.getListHandler().post(callback);
		
		// The command is always told success; the real outcome is handled later in run().
		return ResultCode.MRET_SUCCESS;
	}
	
	/**
	 * Empty hooks that subclasses override; onStart runs before any outcome handling.
	 */
	protected void onStart() {
	}
	
	protected void onSuccess(BaseResponse request) {
	}
	
	protected void onCancel(BaseResponse request) {
		Resources res = activity.getResources();
		
		Toast.makeText(
				activity,
				res.getString(R.string.getfileinfo_cancel_msg_f, TextUtil.baseName(path)),
				Toast.LENGTH_LONG).show();
	}
	
	protected void onFailure(BaseResponse request) {
		Resources res = activity.getResources();
		
		activity.showAlert(res.getString(R.string.status_fail),
				res.getString(R.string.getfileinfo_fail_msg_f, TextUtil.baseName(path)),
				0,
				true);
	}
	
	@Override
	public void run() {
		if (true == showProgress) {
			activity.dismissRequestDialog();
			activity.resetFetchState();
		}
		
		if (true == runAfter) {
			onStart();
		}
		
		if (request != null) {
			// Pending results are ignored; any other code closes the current alert before the
			// cancel toast or failure alert is shown.
			if (ResultCode.MRET_SUCCESS.getCode() == request.getResCode()) {
				onSuccess(request);	
			} else if (ResultCode.MRET_PENDING.getCode() == request.getResCode()) {
				// do not handle the pending result.
			} else {
				activity.dismissAlert();
				
				if (ResultCode.MRET_ERR_CANCELED.getCode() == request.getResCode()) {
					onCancel(request);
				} else {
					onFailure(request);
				}
			}
		}
	}
}

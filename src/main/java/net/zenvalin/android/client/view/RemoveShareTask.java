/*
 * Delivers the result of a remove-share request to the UI. As a ResultListener, onResult() wraps
 * the response in a new instance and posts it to the activity's list handler; that instance's
 * run() then closes the request dialog, resets the fetch state, optionally reloads the current
 * folder, and shows an alert for any result other than success or pending.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class RemoveShareTask implements Runnable, ResultListener {
	BaseResponse result = null;
	String path = "";
	boolean refresh = false;
	final SFLLocalFSFileListActivity activity;
	
	RemoveShareTask(SFLLocalFSFileListActivity localFSFileListActivity, BaseResponse ret, String path, boolean refresh) {
		activity = localFSFileListActivity;
		this.result = ret;
		this.path = TextUtil.nonNullOrDefault(path, "", false);
		this.refresh = refresh;
	}
	
	@Override
	public ResultCode onResult(NameFilter response) {
		// pull the response out 
		activity.getListHandler().post(new RemoveShareTask(activity, (BaseResponse)response, path, refresh));
		return ResultCode.MRET_SUCCESS;
	}

	@Override
	public void run() {
		activity.dismissRequestDialog();
		activity.resetFetchState();
	
		// fetch directory first then show alert
		if( refresh ) {
			// This dereferences getCurrentQuery(), so a current query must exist whenever refresh
			// is set.
			activity.onMessageReceived(activity.getBasePath(), activity.getCurrentQuery().getPath());
		}
		if( result != null && ResultCode.MRET_SUCCESS.getCode() != result.getResCode()
				&& ResultCode.MRET_PENDING.getCode() != result.getResCode() ) {
			// failure
			activity.dismissAlert();
			Resources res = activity.getResources();
			// Cancellation gets a notice with the base name of the path; a missing peer gets a
			// not-connected message; other codes use getErrorMessage(), falling back to the
			// generic failure text with the full path when it returns an empty string.
			if( ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode() ) {
				String msg = res.getString(R.string.rmallsharecancel_msg_f, TextUtil.baseName(path));
				activity.showAlert(res.getString(R.string.notify), msg, 0, true);
			} else {
				if( ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result.getResCode() ) {
					String title = res.getString(R.string.status_fail);
					String msg = res.getString(R.string.device_notconnected_msg);
					activity.showAlert(title, msg, 0, true);
				} else {
					int postResultCode = result.getResCode();
					ResultCode tmpResultCode = ResultCode.fromCode(postResultCode);
					String msg = activity.getErrorMessage(tmpResultCode, path, path);
					if( msg.isEmpty() ) {
						msg = res.getString(R.string.rmallsharefail_msg_f, path);
					}
					activity.showAlert(res.getString(R.string.status_fail), msg, 0, true);
				}
			}
		}
	}
}

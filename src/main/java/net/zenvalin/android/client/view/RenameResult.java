/*
 * Applies a rename outcome on the UI thread. RenameThread posts it directly, and as a task
 * listener onResult posts a copy holding the response. run always releases the file service and
 * the fetch state first, then reloads the current folder when the rename went through. It closes
 * the rename dialog on success, or shows an alert for a cancel, a name clash or any other failure.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;
import android.content.res.Resources;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class RenameResult implements Runnable, ResultListener {
	final SFLLocalFSFileListActivity activity;
	BaseResponse result = null;
	String oldName = "";
	String newName = "";
	boolean refresh = false;
	Dialog dialog = null;
	
	
	RenameResult(
	    SFLLocalFSFileListActivity requestSFLLocalFSFileListActivity,
	    BaseResponse result, String oldName, String newName,
			Dialog dialog, boolean refresh
	) {
		this.activity = requestSFLLocalFSFileListActivity;
		this.result = result;
		this.oldName = TextUtil.nonNullOrDefault(oldName,"",false);
		this.newName = TextUtil.nonNullOrDefault(newName,"",false);
		this.refresh = refresh;
		this.dialog = dialog;
	}

	@Override
  	public ResultCode onResult(NameFilter result) {
		activity.getListHandler().post(
				new RenameResult(activity, (BaseResponse) result,
						 this.oldName, this.newName, this.dialog, this.refresh));
		return ResultCode.MRET_SUCCESS;
	};

	@Override
	public void run() {
		// These steps run whatever the result, including null or pending, so the request dialog
		// closes once the worker has finished.
		activity.unbindFileService();
		activity.dismissRequestDialog();
		activity.resetFetchState();
		if(this.refresh){
		    activity.onMessageReceived(activity.getBasePath(), activity.getCurrentQuery().getPath());
		}
		if (result!= null) {
			if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode()) {
				// The rename dialog is closed only on success, so after a failure it stays open
				// behind the alert.
				if(dialog != null){
					dialog.dismiss();
				}
			} else {
				// A pending code shows nothing.
				if (ResultCode.MRET_PENDING.getCode() != result
						.getResCode()) {
					activity.dismissAlert();
					Resources res = activity.getResources();
					if (ResultCode.MRET_ERR_CANCELED
							.getCode() == result.getResCode()) {
						activity.showAlert(res
								.getString(R.string.notify), res
								.getString(R.string.renamefilecancel_msg_f, TextUtil
										.baseName(oldName)), 0, true);
					} else if (ResultCode.MRET_ERR_EXIST_ALREADY
							.getCode() == result.getResCode()) {
						// A name clash is reported with the new name, while cancel and generic
						// failures name the old one.
						activity
								.showAlert(
										res
												.getString(R.string.status_fail),
										res
												.getString(R.string.fileexistalready_msg_f, TextUtil
														.baseName(newName)),
										0, true);
					} else {
						// An empty message falls back to the generic rename failure text.
						String msg = activity.getErrorMessage(ResultCode
							.fromCode(result.getResCode()), oldName);
						activity.showAlert(res
								.getString(R.string.status_fail), msg.isEmpty() ? res
								.getString(R.string.renamefilefail_msg_f, TextUtil
										.baseName(oldName)) : msg, 0, true);
					}
				}
			}
		}
	}
};

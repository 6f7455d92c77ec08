package net.zenvalin.android.client.view;

import android.content.res.Resources;

import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/**
 * As a ResultListener it posts a copy carrying the command response to handler. As a Runnable it
 * applies that response on the UI thread.
 */
class DeleteFileCallback implements Runnable, ResultListener {

	final SFLLocalFSSearchResultActivity activity;
	BaseResponse result = null;
	String path = "";
	boolean showProgress = false;
	boolean showNotice = false;
	
	DeleteFileCallback(SFLLocalFSSearchResultActivity activity, BaseResponse result, String path, boolean showProgress, boolean showNotice) {
		this.activity = activity;
		this.result = result;
		this.path = TextUtil.nonNullOrDefault(path, "", false);
		this.showProgress = showProgress;
		this.showNotice = showNotice;
	}
	
	@Override
	public ResultCode onResult(NameFilter ret) {
		//Callback from command
		activity.getSearchHandler().post(new DeleteFileCallback(activity, (BaseResponse)ret, this.path, showProgress, showNotice));
		return ResultCode.MRET_SUCCESS;
	}
	
	@Override
	public void run() {
		// Only the final callback from DeleteFilesThread sets showProgress. Per-item command
		// callbacks leave the service bound and the dialog open.
		if(showProgress) { 
			activity.unbindFileService();
			activity.dismissRequestDialog();
			activity.resetFetchState();
		}
		if(result == null) {
			//just finish
		} else if(ResultCode.MRET_SUCCESS.getCode() == result.getResCode()) {
			//command finished
			if(this.path != null) {
				boolean makeChange = false;
				//get items for this session
				List items = activity.sorter.getResults();
				int specindx = -1;
				for(int i=0; i<items.size(); i++) {
					NamedTarget item = (NamedTarget)items.get(i);
					if(item != null) {
						if(item.getTarget() != null) {
							// Matches the exact full name, and only the first matching entry is
							// taken.
							if(item.getTarget().getName().equals(path)) {
								specindx = i;
								break;
							}
						}
					}
				}
				// The entry is removed after the loop ends, so the list is not changed while it is
				// being iterated.
				if(specindx >= 0) {
					items.remove(specindx);
					makeChange = true;
				}
				if(makeChange) {
					activity.refreshAdapter();
				}
			}
		} else if(ResultCode.MRET_PENDING.getCode() == result.getResCode()) {
			//command is still running
		} else {
			activity.dismissAlert();
			Resources res = activity.getResources();
			if(ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
				//Operation canceled
				activity.showAlert(res.getString(R.string.notify), res.getString(R.string.deletefilecancel_msg_f, TextUtil.baseName(path)), 0, true);
			} else {	
				//Some other error
				String errorMsg = activity.getErrorMessage(ResultCode.fromCode(result.getResCode()), path, false);
				// Falls back to the generic message with the base name when getErrorMessage
				// returns an empty string.
				activity.showAlert(res.getString(R.string.status_fail), errorMsg.isEmpty() ? res.getString(R.string.deletefilefail_msg_f, TextUtil.baseName(path)) : errorMsg, 0, true);	
			}
		}
	}
	
}

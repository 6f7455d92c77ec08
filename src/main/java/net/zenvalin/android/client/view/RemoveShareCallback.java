package net.zenvalin.android.client.view;

import android.content.res.Resources;

import java.io.File;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.FileType;

/**
 * As a ResultListener it posts a copy carrying the command response to handler. As a Runnable it
 * applies that response on the UI thread.
 */
class RemoveShareCallback implements Runnable, ResultListener {

	final SFLLocalFSSearchResultActivity activity;
	BaseResponse result = null;
	String path = "";
	boolean autoRefresh = false;
	
	RemoveShareCallback(SFLLocalFSSearchResultActivity activity, BaseResponse result, String path, boolean autoRefresh) {
		this.activity = activity;
		this.result = result;
		// path is never null after this, so the string calls in run need no null guard.
		this.path = TextUtil.nonNullOrDefault(path, "", false);
		this.autoRefresh = autoRefresh;
	}
	
	@Override
	public ResultCode onResult(NameFilter ret) {
		//Callback from command
		activity.getSearchHandler().post(new RemoveShareCallback(activity, (BaseResponse)ret, this.path, autoRefresh));
		return ResultCode.MRET_SUCCESS;
	}
	
	@Override
	public void run() { 			
		activity.dismissRequestDialog();
		activity.resetFetchState();
		// A null result only closes the progress dialog. OpenDirectoryThread always posts one of
		// these when it finishes.
		if(result == null) {
			//just finish
		} else if(ResultCode.MRET_SUCCESS.getCode() == result.getResCode()) {
			if(this.path != null) {
				String matchPath = this.path;
				// A trailing separator on both sides makes the prefix match whole segments:
				// "/a/b/" matches "/a/b/c/" but not "/a/bc/".
				if(!matchPath.endsWith(File.separator)) {
					matchPath += File.separator;
				}
				//get items for this session
				List items = activity.sorter.getResults();
				boolean makeChange = false;
				for(int i=0; i<items.size(); i++) {
					NamedTarget item = (NamedTarget)items.get(i);
					if(item != null) {
						if(item.getTarget() != null) {
							if(FileType.TYPE_DIR == item.getTarget().getState()) {
								String itemPath = item.getTarget().getName();
								if(!itemPath.endsWith(File.separator)) {
									itemPath += File.separator;
								}
								// Only directories still marked shared are changed, and the
								// adapter refreshes only if at least one changed.
								if(itemPath.startsWith(matchPath) && item.getTarget().isShare()) {
									item.getTarget().setShare(false);
									makeChange = true;
								}
							}
						}
					}
				}
				if(makeChange) {
					activity.refreshAdapter();
				}
			}
			//command finished
		} else if(ResultCode.MRET_PENDING.getCode() == result.getResCode()) {
			//command is still running
		} else {
			activity.dismissAlert();
			Resources res = activity.getResources();
			if(ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
				//Operation canceled
				activity.showAlert(res.getString(R.string.notify), res.getString(R.string.rmallsharecancel_msg_f, TextUtil.baseName(path)), 0, true);
			} else if(ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result.getResCode()) {
				//Connection problem
				activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.device_notconnected_msg), 0, true);									
			} else {
				//Some other error
				String errorMsg = activity.getErrorMessage(ResultCode.fromCode(result.getResCode()), this.path, this.path);
				// Falls back to the generic message with the full path when getErrorMessage
				// returns an empty string.
				activity.showAlert(res.getString(R.string.status_fail), errorMsg.isEmpty() ? res.getString(R.string.rmallsharefail_msg_f, this.path) : errorMsg, 0, true);
			}
		}
	}
}

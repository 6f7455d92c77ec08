package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/**
 * File deletion operation result presenter.
 */
class DeleteResultHandler implements Runnable, ResultListener {
	/**
	 * Fields are package-private. onResult copies every one of them except canceled into the handler
	 * it posts.
	 */
	final SFLLocalContentListActivity activity;
	BaseResponse result = null;
	String path = "";
	String message = "";
	boolean reloadList = false;
	boolean showMessage = false;
	boolean multiple = false;
	boolean canceled = false;
	
	/**
	 * Instantiates a new delete result handler.
	 *
	 * @param context the context
	 * @param result the result
	 * @param path the path
	 * @param msg the msg
	 * @param reloadList the reload list
	 * @param showMessage the show message
	 * @param multiple the multiple
	 */
	DeleteResultHandler(final SFLLocalContentListActivity context,
							   final BaseResponse result,
			                   final String path,
							   final String msg,
			                   final boolean reloadList,
			                   final boolean showMessage,
							   final boolean multiple) {
		super();
		this.activity = context;

		this.result = result;
		// A null path or message is replaced by the empty-string default, so later baseName and
		// formatting calls receive a non-null value.
		this.path = TextUtil.nonNullOrDefault(path, "", false);
		this.message = TextUtil.nonNullOrDefault(msg, "", false);
		this.reloadList = reloadList;
		this.showMessage = showMessage;
		this.multiple = multiple;
	}

	// =========================================================================
	// METHODs of Runnable
	// call Android application UI to update list view
	// =========================================================================
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// run executes on the UI thread, posted by onResult or by FileDeleteThread. The request
		// dialog is dismissed before the history is cleared.
		if(reloadList){
		    activity.dismissRequestDialog();
		    
			// refresh UI
			activity.onRefreshRequested();
		}
		
		// The message is shown before the result check, so it appears even when result is null.
		if(this.showMessage){
			activity.onMessageReceived(activity.getUpId(), this.message);
		}
		
		// A null result stops here, after the optional reload and message.
		if(null == this.result){
			return;
		}
		else{
			// Success and pending end without an alert. Only other codes reach the failure path.
			if(ResultCode.MRET_SUCCESS.getCode() != this.result.getResCode()
				&& ResultCode.MRET_PENDING.getCode() != this.result.getResCode()){
				// fail to delete
				activity.dismissAlert();
				
				final Resources res = activity.getResources();
				
				// Get processed delete match result message
				final String dleres = activity.getErrorMessage(
						                  ResultCode.fromCode(this.result.getResCode()),
						                  this.path,
						                  (this.canceled || this.multiple)
						                  );
				// A non-empty formatted message replaces the generic cancel and fail alerts below.
				if(!dleres.isEmpty()){
					activity.showAlert(res.getString(R.string.status_fail),
							dleres,
							this.multiple ? 1 : 0,
							true);
					return;
				}
				
				// Cancellation uses the notify title rather than the failure title.
				if(ResultCode.MRET_ERR_CANCELED.getCode() == this.result.getResCode()) {
					if(multiple) {
						activity.showAlert(
								res.getString(R.string.notify),
							    res.getString(R.string.deletemultifilecancel_msg),
							    0,
							    true);
					}
					else {
						activity.showAlert(
								res.getString(R.string.notify),
							    res.getString(R.string.deletefilecancel_msg_f, TextUtil.baseName(this.path)),
								0,
								true);
					}
				}
				else{
					if(multiple) {
						activity.showAlert(
							    res.getString(R.string.status_fail),
							    res.getString(R.string.deletemultifilefail_msg),
							    0,
							    true);
					}
					else {
						activity.showAlert(
							    res.getString(R.string.status_fail),
							    res.getString(R.string.deletefilefail_msg_f, TextUtil.baseName(this.path)),
								0,
								true);
					}
				}
			}
			else{
				// not necessary to handle return code 'PENDING'
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see net.zenvalin.android.clnt.command.ResultListener#onResult(net.zenvalin.response.NameFilter)
	 */
	@Override
	public ResultCode onResult(final NameFilter response) {
		// The response is handed to a new handler on the UI thread, and this listener is left
		// unchanged. The new instance starts with canceled false.
		activity.runOnUiThread(new DeleteResultHandler(this.activity,
				(BaseResponse)response,
				this.path,
				this.message,
				this.reloadList,
				this.showMessage,
				this.multiple));
		// Reports success whatever code the response carries.
		return ResultCode.MRET_SUCCESS;
	}
}

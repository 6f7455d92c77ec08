/*
 * UI-thread step that ends a media request. It closes the request dialog and resets fetch state,
 * then either opens the url in a video viewer or shows a failure alert naming the pending media.
 * Success, timeout and cancel codes lead to the viewer; any other code gives the alert.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.response.BaseResponse;

class ViewMediaResultRunnable implements Runnable {

    //------------------------------------------------------------------------
	// data
	final SFLPTPFSSearchResultActivity activity;
	BaseResponse result = null;
	String url = "";
	boolean retry = false;
	
	//----------------------------------------------------------------
	ViewMediaResultRunnable(SFLPTPFSSearchResultActivity act, String mediaUrl, BaseResponse res, boolean retry) {
		activity = act;
		url = TextUtil.nonNullOrDefault(mediaUrl, "", false);
		result = res;
		this.retry = retry;
	}

	//----------------------------------------------------------------
	@Override
	public void run() {
		activity.dismissRequestDialog();
		activity.resetFetchState();
		// A null result only dismisses the dialog and resets state; no viewer or alert follows.
		if (result != null) {
			// Timeout and cancel are handled like success, so the url is still opened.
			if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode()
					|| ResultCode.MRET_ERR_TIMEOUT.getCode() == result.getResCode()
					|| ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/*");
				try {
					activity.startActivity(intent);
					// Pending playback and the active name are recorded only after startActivity
					// succeeds.
					activity.playbackPending = true;
					ProxyUrlManager.getInstance().addActiveName(activity.lastMediaUrl);
				}
				catch (ActivityNotFoundException e) {
					// unlikely to happen, but...
					Resources r = activity.getResources();
					activity.playbackPending = false;
					activity.showAlert(r.getString(R.string.notify), 
							r.getString(R.string.viewmediafile_fail_msg_f, TextUtil.baseName(activity.pendingMediaName)), 
							Gravity.NO_GRAVITY, true);
				}
			}
			else {
				// if error, show alert message
				Resources r = activity.getResources();	
				// Every failure clears playbackPending before the alert.
				activity.playbackPending = false;
				activity.showAlert(r.getString(R.string.notify), r.getString(R.string.viewmediafile_fail_msg_f, TextUtil.baseName(activity.pendingMediaName)), 
						Gravity.NO_GRAVITY, true);
			}
		}
	}
}

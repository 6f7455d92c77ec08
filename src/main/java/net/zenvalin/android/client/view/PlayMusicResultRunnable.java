/*
 * Runs on the UI thread once PlaylistPlayThread is done. It closes the request dialog and resets
 * fetch state, then either opens SFLMusicPlayerActivity or shows an alert chosen by the result
 * code.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class PlayMusicResultRunnable implements Runnable {
	
	final SFLLocalFSSearchResultActivity activity;
	ResultCode result = null;
	boolean openPlayer = false;
	
	PlayMusicResultRunnable(SFLLocalFSSearchResultActivity activity, ResultCode result, boolean openPlayer) {
		this.activity = activity;
		this.result = result;
		this.openPlayer = openPlayer;
	}
	
	@Override
	public void run() { 			
		Resources res = activity.getResources();
		activity.dismissRequestDialog();
		activity.resetFetchState();		
		// openPlayer is true when at least one track was queued, and then no alert is shown
		// whatever the result is.
		if(openPlayer) {
			Intent nintent = new Intent(activity, SFLMusicPlayerActivity.class);
			activity.startActivity(nintent);
			return;
		}
		if(result != null) {
			// Success without openPlayer means nothing was queued. MRET_PENDING and a null result
			// show no alert.
			if(ResultCode.MRET_SUCCESS == result) {
				activity.showAlert(res.getString(R.string.notify), res.getString(R.string.playmusiclist_not_exist_msg), 0, true);
			} else if(ResultCode.MRET_PENDING != result) {
				activity.dismissAlert();
				if(ResultCode.MRET_ERR_CANCELED == result) {					
					activity.showAlert(res.getString(R.string.notify), res.getString(R.string.playmusiccancel_msg), 0, true);					
				} else if(ResultCode.MRET_ERR_PEER_NOT_FOUND == result) {
					activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.device_notconnected_msg), 0, true);										
				} else {
					activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.playmusiclistfail_msg), 0, true);
				}
			}
		}
	}
}

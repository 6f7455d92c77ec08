/*
 * Shows the outcome of a music scan on the handler thread after closing the request dialog and
 * resetting the fetch state; opening the player takes precedence over any result code.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class TaskResultRunnable implements Runnable {
	ResultCode result = null;
	boolean openPlayer = false;
	final SFLLocalFSFileListActivity activity;
	
	TaskResultRunnable(SFLLocalFSFileListActivity localFSFileListActivity, ResultCode ret, boolean openPlayer) {
		activity = localFSFileListActivity;
		this.result = ret;
		this.openPlayer = openPlayer;
	}
	@Override
	public void run() {
		Resources res = activity.getResources();
		
		activity.dismissRequestDialog();
		activity.resetFetchState();
		
		// With no player request, a null result shows nothing.
		if( openPlayer ) {
			// start the music player
			Intent myIntent = new Intent(activity, SFLMusicPlayerActivity.class);
			activity.startActivity(myIntent);
		} else if( result != null ) {     
			// Success without anything queued to play shows the play-list-missing notice.
			if( ResultCode.MRET_SUCCESS == result ) {
				String title = res.getString(R.string.notify);
				String msg = res.getString(R.string.playmusiclist_not_exist_msg);
				activity.showAlert(title, msg, 0, true);
			} else if (ResultCode.MRET_PENDING == result) {
				// still pending, nothing to report
			} else { // failure
				// Failures clear any shown alert first, then show a cancel notice, a not-connected
				// message for a missing peer, or a generic failure message.
				activity.dismissAlert();
				if ( ResultCode.MRET_ERR_CANCELED == result ) {
					String title = res.getString(R.string.notify);
					String msg = res.getString(R.string.playmusiccancel_msg);
					activity.showAlert(title, msg, 0, true);
				} else{
					if ( ResultCode.MRET_ERR_PEER_NOT_FOUND == result ) {
						String title = res.getString(R.string.status_fail);
						String msg = res.getString(R.string.device_notconnected_msg);
						activity.showAlert(title, msg, 0, true);
					} else {
						String title = res.getString(R.string.status_fail);
						String msg = res.getString(R.string.playmusiclistfail_msg);
						activity.showAlert(title, msg, 0, true);
					}
				}
			}
		}
	}
}

/*
 * Runnable that finishes a play request: it closes the request dialog and clears the activity's
 * fetch state, then either opens SFLMusicPlayerActivity when launchPlayer is set or shows an alert
 * chosen by the result code. A null result with launchPlayer false does nothing after the cleanup.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class PlayResultHandler implements Runnable
{
	final SFLPTPFSFileListActivity activity;
	ResultCode result=null;
	boolean launchPlayer=false;

	PlayResultHandler(SFLPTPFSFileListActivity activity,ResultCode result,boolean launchPlayer){
		this.activity=activity;
		this.result=result;
		this.launchPlayer=launchPlayer;
	}

	@Override
	public void run(){
		Resources resources=activity.getResources();
		// Cleanup runs before the branches, so the dialog closes whatever the outcome.
		activity.dismissRequestDialog();
		activity.resetFetchState();
		if(launchPlayer){
			Intent i=new Intent(activity,SFLMusicPlayerActivity.class);
			// Any exception or OutOfMemoryError from starting the player is only printed, so a
			// failed launch does not escape run.
			try{
				activity.startActivity(i);
			}catch(Exception e1){
				e1.printStackTrace();
			}catch(OutOfMemoryError ex){
				ex.printStackTrace();
			}
		}else if(result!=null){
			if(ResultCode.MRET_SUCCESS==result){
				activity.showAlert(resources.getString(R.string.notify), resources.getString(R.string.playmusiclist_not_exist_msg),0,true);
			}else if(ResultCode.MRET_PENDING==result){
				// still pending: nothing to report yet
			}else{
				// Error codes first dismiss any shown alert so the failure alert replaces it;
				// success and pending skip this.
				activity.dismissAlert();
				if(ResultCode.MRET_ERR_CANCELED==result) {
					activity.showAlert(resources.getString(R.string.notify), 
							resources.getString(R.string.playmusiccancel_msg),0,true);
				}else if(ResultCode.MRET_ERR_PEER_NOT_FOUND==result){
					activity.showAlert(resources.getString(R.string.status_fail), 
							resources.getString(R.string.device_notconnected_msg),0,true);
				}else if(ResultCode.MRET_ERR_SERVER_DISABLED==result){
					activity.showAlert(resources.getString(R.string.status_fail), 
							resources.getString(R.string.zenvalin_file_server_disabled_msg),0,true);
				}else{
					activity.showAlert(resources.getString(R.string.status_fail), 
							resources.getString(R.string.playmusiclistfail_msg),0,true);
				}
			}
		}
	}
}

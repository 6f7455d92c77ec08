package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.BackgroundTask;

/**
 * Runs after a request finishes. activeRequest must be non-null here, since every branch reads it
 * before it is cleared at the end.
 */
class BaseActivityFinisher implements Runnable {
	final SFLBaseActivity activity;
	BaseActivityFinisher(SFLBaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.dismissRequestDialog();
		activity.requesting = false;
		
		if(ResultCode.MRET_SUCCESS==activity.activeRequest.getJob()) {
			if(!activity.activeRequest.isRunning()) {
				activity.getApp().removeFromHistory(activity.activeRequest);
			}
			
			if(activity.allowsBackground()) {
				activity.finish();
				
				// If popTask returns null, the default task is reset and then executed with
				// this activity as context and no handler or wait job.
				if(null==activity.getApp().popTask()) {
					BackgroundTask task = activity.getApp().getDeviceListTask();
					task.stop();
					task.execute(null, activity, null);
				}
			}
		}
		else {
			if(null!=activity.primaryRequest) {
				if(activity == activity.getApp().getCurrentActivity()) {
					activity.getApp().popTask();
				}
			}
		}
		
		// Cleared last, because both branches above still read activeRequest.
		activity.activeRequest = null;
	}
}

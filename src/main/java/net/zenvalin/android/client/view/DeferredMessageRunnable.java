/*
 * Delivers a title and message to the activity's current context later, dropping them unless both
 * strings are set and that context is an SFLBaseActivity that is neither paused nor finishing.
 */
package net.zenvalin.android.client.view;

import android.content.Context;

class DeferredMessageRunnable implements Runnable {
    final SFLBaseActivity activity;
    String title;
	String message;
	
	DeferredMessageRunnable(SFLBaseActivity activity, String title, String message) {
        this.activity = activity;
		this.title = null;
		this.message = null;
		
		this.title = title;
		this.message = message;
	}
	
	@Override
	public void run() {
		if (title != null && message != null) {
			Context context = activity.getActivityContext();
			
			if (null != context) {
				if (false == (context instanceof SFLBaseActivity) || ((SFLBaseActivity)context).isPaused() || ((SFLBaseActivity)context).isFinishing()) {
					return;
				} 
				
				((SFLBaseActivity)context).onMessageReceived(title, message);
			}
		}
	}
}

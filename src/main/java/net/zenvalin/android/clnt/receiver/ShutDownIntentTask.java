/*
 * Runnable that marks a wakeful broadcast intent held for the shutdown receiver as complete; a
 * null intent makes it do nothing.
 */
package net.zenvalin.android.clnt.receiver;

import android.content.Intent;

class ShutDownIntentTask implements Runnable {
	
	final SFLShutDownBroadcastReceiver receiver;
	Intent intent=null;
	
	ShutDownIntentTask(SFLShutDownBroadcastReceiver r, Intent it){
		receiver = r;
		intent = it;
	}
	
	@Override
	public void run(){
		if (intent != null){
			SFLShutDownBroadcastReceiver.completeWakefulIntent(intent);
		}	
	}
}

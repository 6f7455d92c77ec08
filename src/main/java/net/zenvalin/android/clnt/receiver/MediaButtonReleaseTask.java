/*
 * Re-registers the media button receiver with its own context, passing true, after releasing that
 * context.
 */
package net.zenvalin.android.clnt.receiver;

import android.content.Context;

class MediaButtonReleaseTask implements Runnable {
	
	final SFLMediaButtonIntentReceiver receiver;
	
	MediaButtonReleaseTask(SFLMediaButtonIntentReceiver r){
		receiver = r;
	}
	
	@Override
	public void run(){
		// Read before releaseContext so the same context can still be passed to register.
		Context ctxt=receiver.context;
		receiver.releaseContext();
		
		receiver.register(ctxt, true);
	}
}

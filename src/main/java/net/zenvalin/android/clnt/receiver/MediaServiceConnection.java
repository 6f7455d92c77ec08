/*
 * Service connection that hands the bound background service's player session to the media button
 * receiver once binding completes; a disconnect leaves the receiver's player reference as it was.
 */
package net.zenvalin.android.clnt.receiver;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.clnt.service.ServiceBinder;

class MediaServiceConnection implements ServiceConnection {
	final SFLMediaButtonIntentReceiver receiver;
	
	MediaServiceConnection(SFLMediaButtonIntentReceiver r){
		receiver = r;
	}
	
	@Override
	public void onServiceConnected(ComponentName name,
									IBinder service) {
		ServiceBinder binder;
		SFLBGService svc;
		
		// The cast relies on the bound service returning a ServiceBinder from onBind, as
		// SFLBGService does.
		binder = (ServiceBinder)service;
		// now invoke a public method on the service, if we have one
		
		if ((svc = binder.getService()) != null){				
			// May store null if the service has no session, for example after stopSession.
			receiver.player=svc.getSession();
			
		}	
		
		
	}		
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
	
}

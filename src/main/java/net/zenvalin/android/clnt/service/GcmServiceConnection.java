/*
 * Tracks the binding to the file service for SFLGCMIntentService: on connect it sets the owner's
 * bound flag and client under the owner's lock and wakes waiting threads with notifyAll; on
 * disconnect it clears both.
 */
package net.zenvalin.android.clnt.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.PTPFileSvrStub;

class GcmServiceConnection implements ServiceConnection {

	final SFLGCMIntentService owner;

	GcmServiceConnection(final SFLGCMIntentService owner) {
		this.owner = owner;
	}
	
	public void onServiceConnected(ComponentName className, 
				IBinder service) {
			IPTPFileSvrService tmp = PTPFileSvrStub.asInterface(service);
			synchronized(this.owner.lock) {
				this.owner.bound = true;
				// A null interface leaves the previous client in place while bound still becomes
				// true.
				if(null != tmp) {
					this.owner.client = tmp;
				}
				this.owner.lock.notifyAll();
			}
	}

	public void onServiceDisconnected(ComponentName arg0) {
			synchronized(this.owner.lock) {
				this.owner.bound = false;
				this.owner.client = null;
			}
	}
	
}

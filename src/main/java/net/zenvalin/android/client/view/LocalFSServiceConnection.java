/*
 * Records the binding state of the file service on the activity and makes every change under
 * activity.bindLock. On connect it sets bound, stores the stub interface when one is returned, and
 * wakes threads waiting on the lock. On disconnect it clears both fields without notifying.
 */
package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.PTPFileSvrStub;

class LocalFSServiceConnection implements ServiceConnection {
	final SFLLocalFSFileListActivity activity;
	
	LocalFSServiceConnection(final SFLLocalFSFileListActivity activity){
		super();
		
		this.activity = activity;
	}
	
    @Override
    public void onServiceConnected(final ComponentName className,
            final IBinder boundService ) {
        final IPTPFileSvrService sService = PTPFileSvrStub.asInterface(boundService);
        synchronized(activity.bindLock){
	        activity.bound = true;
	        // bound becomes true even when asInterface returns null, and in that case the earlier
	        // fileSvrBinder is kept.
	        if(null != sService){
	        	activity.fileSvrBinder = sService;
	        }
	        
	        activity.bindLock.notifyAll();
        }
        return;
    }
    @Override
    public void onServiceDisconnected(final ComponentName className) {
    	synchronized(activity.bindLock){
	        activity.bound = false;
	        activity.fileSvrBinder = null;
    	}
        return;
    }
}

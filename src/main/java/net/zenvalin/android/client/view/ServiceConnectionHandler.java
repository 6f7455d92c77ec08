/*
 * ServiceConnection that, once the background service binds, stores the service's session in the
 * activity's bgService, marks the activity as bound and wakes a waiting thread.
 */
package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.clnt.service.ServiceBinder;
import net.zenvalin.android.clnt.service.SFLBGService;

class ServiceConnectionHandler implements ServiceConnection {
    final SFLBaseExplorerActivity activity;
    
    ServiceConnectionHandler(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    /**
     * A disconnection leaves bgService and serviceBound unchanged.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (null != service) {
            SFLBGService bgs = ((ServiceBinder)service).getService();
            if (null != bgs) {
                activity.bgService = bgs.getSession();
            }
        }
        // set even if no service was obtained
        activity.serviceBound = true;
        // wake up threads waiting for the binding
        synchronized (activity.waitLock) {
            // notify wakes a single thread waiting on waitLock, and serviceBound is already true
            // when that thread wakes.
            activity.waitLock.notify();
        }
    }
}

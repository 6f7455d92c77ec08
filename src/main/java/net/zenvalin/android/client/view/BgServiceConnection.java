/*
 * Handles the bind to the background service. Once connected, it stops that service's session and
 * schedules its own unbind on the main thread. It then sets the activity's logOnRequested flag
 * under activity.lock, which wakes the ServiceWatchdogThread waiting on that flag before it goes
 * on to stop the file service.
 */
package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.clnt.service.ServiceBinder;

class BgServiceConnection implements ServiceConnection {
    final SFLBaseLogOnActivity activity;

    BgServiceConnection(SFLBaseLogOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast only holds when the binder is a ServiceBinder, as returned by a service running
        // in the same process; the service instance is fetched through it.
        ServiceBinder binder = (ServiceBinder) service;
        SFLBGService bgService = binder.getService();
        if (null != bgService)
            bgService.stopSession();
        // The unbind is posted rather than done inline, so it runs on the main thread after this
        // callback has returned.
        activity.getMainHandler().post(
                new UnbindServiceRunnable(this));

        // Wake up the watchdog thread waiting on this flag
        synchronized (activity.lock) {
            activity.logOnRequested = true;
            activity.lock.notify();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
    }
}

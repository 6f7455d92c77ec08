/*
 * When the background service binds, this starts its session, sets the activity's adLoaded flag,
 * and posts an unbind of the activity's deviceBindConn to the UI thread. A service disconnect
 * clears the flag again. The binder must be a ServiceBinder, or the cast throws.
 */
package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.clnt.service.ServiceBinder;

class StartServiceConnection implements ServiceConnection
{
    final SFLUserDevListActivity activity;

    StartServiceConnection(SFLUserDevListActivity act)
    {
        activity = act;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
        final SFLBGService bgService = ((ServiceBinder)binder).getService();
        if (null != bgService)
        {
            bgService.startSession(true);
        }

        activity.adLoaded = true;
        activity.uiHandler.post(new StartServiceUnbindRunnable(this));
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        activity.adLoaded = false;
    }
}

package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.client.common.PTPFileSvrStub;

/**
 * Keeps the connection list's file server interface and its bound flag.
 */
class ConnServiceConnection implements ServiceConnection {

    final SFLConnListActivity activity;

    ConnServiceConnection(SFLConnListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (activity.lock) {
            activity.serviceBinder = PTPFileSvrStub.asInterface(binder);
            activity.bound = true;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (activity.lock) {
            activity.serviceBinder = null;
            activity.bound = false;
        }
    }
}

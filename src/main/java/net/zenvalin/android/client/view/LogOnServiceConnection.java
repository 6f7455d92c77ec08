/*
 * Wraps the connected binder with PTPFileSvrStub.asInterface and stores it in
 * activity.serviceBinder, which ServiceWatchdogThread later polls, then asks the server to start.
 */
package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import net.zenvalin.android.client.common.PTPFileSvrStub;

    class LogOnServiceConnection implements ServiceConnection {
        final SFLBaseLogOnActivity activity;

        LogOnServiceConnection(SFLBaseLogOnActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            activity.serviceBinder = PTPFileSvrStub.asInterface(service);
            if (null != activity.serviceBinder) {
                try {
                    activity.serviceBinder.startServer();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    }

/*
 * Unbinds the activity's deviceBindConn on the UI thread once StartServiceConnection has started
 * the service session.
 */
package net.zenvalin.android.client.view;

class StartServiceUnbindRunnable implements Runnable
{
    final StartServiceConnection connection;

    StartServiceUnbindRunnable(StartServiceConnection conn)
    {
        connection = conn;
    }

    @Override
    public void run()
    {
        connection.activity.unbindService(connection.activity.deviceBindConn);
    }
}

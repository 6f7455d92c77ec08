/*
 * After the service session is stopped, unbinds the activity's exitBindConn, then opens the login
 * activity with CLEAR_TOP and a CMD extra of EXIT so that the login screen receives the exit
 * command.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

class StopServiceUnbindRunnable implements Runnable
{
    final StopServiceConnection connection;

    StopServiceUnbindRunnable(StopServiceConnection conn)
    {
        connection = conn;
    }

    @Override
    public void run()
    {
        connection.activity.unbindService(connection.activity.exitBindConn);

        Intent intent = new Intent(connection.activity, SFLLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CMD", "EXIT");
        connection.activity.startActivity(intent);
    }
}

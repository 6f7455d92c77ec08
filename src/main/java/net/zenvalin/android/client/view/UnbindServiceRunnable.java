/*
 * Posted by BgServiceConnection once connected; on the main thread it unbinds whatever connection
 * activity.bgServiceConnection holds at run time.
 */
package net.zenvalin.android.client.view;

class UnbindServiceRunnable implements Runnable {
    final BgServiceConnection connection;

    UnbindServiceRunnable(BgServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.activity.unbindService(connection.activity.bgServiceConnection);
    }
}

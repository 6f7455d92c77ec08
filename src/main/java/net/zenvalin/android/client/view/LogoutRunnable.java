/*
 * Ends the session on the main thread once the watchdog finishes: it closes the request dialog and
 * starts SFLUserDevListActivity with the extra CMD set to logout.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

class LogoutRunnable implements Runnable {
    final ServiceWatchdogThread thread;

    LogoutRunnable(ServiceWatchdogThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.activity.dismissRequestDialog();
        Intent intent = new Intent(thread.activity, SFLUserDevListActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance in the task
        // instead of stacking another copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CMD", "logout");
        thread.activity.startActivity(intent);
    }
}

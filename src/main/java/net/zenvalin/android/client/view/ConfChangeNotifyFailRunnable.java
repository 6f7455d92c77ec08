/*
 * Dismisses the activity's request dialog and shows a toast saying the configuration change could
 * not be sent to the server; ConfChangeNotifyThread posts it to the activity handler.
 */
package net.zenvalin.android.client.view;

import android.widget.Toast;

import net.zenvalin.android.clnt.R;

class ConfChangeNotifyFailRunnable implements Runnable {
    final ConfChangeNotifyThread owner;

    ConfChangeNotifyFailRunnable(ConfChangeNotifyThread ow) {
        owner = ow;
    }

    @Override
    public void run() {
        owner.activity.dismissRequestDialog();
        // Android's Toast.LENGTH_LONG has the value 1, so this shows a long toast.
        final int duration = 1;
        Toast toast = Toast.makeText(owner.activity,
                owner.activity.getResources().getString(R.string.setting_notifyconfchange2svr_fail_msg),
                duration);
        toast.show();
    }
}

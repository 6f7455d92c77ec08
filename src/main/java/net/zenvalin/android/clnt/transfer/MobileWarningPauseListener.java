/*
 * Cancel handler of the mobile-network warning dialog. It closes the dialog, marks the job paused
 * but not stopped, and wakes one thread waiting on the job's lock.
 */
package net.zenvalin.android.clnt.transfer;

import android.view.View;
import net.zenvalin.android.client.common.CommonInputDialog;

class MobileWarningPauseListener implements View.OnClickListener {

        final MobileNetworkWarningTask parent;
        private final CommonInputDialog dialog;

        MobileWarningPauseListener(MobileNetworkWarningTask parent, CommonInputDialog dialog) {
            this.parent = parent;
            this.dialog = dialog;
        }

        @Override public void onClick(View v) {
            dialog.dismiss();
            parent.owner.paused = true;
            parent.owner.stopped = false;
            // waiting is cleared inside the lock before notify, so a waiter that rechecks it after
            // waking sees false.
            synchronized (parent.owner.lock) {
                parent.owner.waiting = false;
                parent.owner.lock.notify();
            }
        }
    };

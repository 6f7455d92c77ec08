/*
 * OK handler of the mobile-network warning dialog. It closes the dialog, marks the job both paused
 * and stopped, and wakes one thread waiting on the job's lock.
 */
package net.zenvalin.android.clnt.transfer;

import android.view.View;
import net.zenvalin.android.client.common.CommonInputDialog;

class OkClickListener implements View.OnClickListener {

        final MobileNetworkWarningTask parent;
        private final CommonInputDialog dialog;

        OkClickListener(MobileNetworkWarningTask parent, CommonInputDialog dialog) {
            this.parent = parent;
            this.dialog = dialog;
        }

        @Override public void onClick(View v) {
            dialog.dismiss();
            parent.owner.paused = true;
            parent.owner.stopped = true;
            // Clearing waiting under the lock before notify lets the woken thread see the change
            // when it rechecks.
            synchronized (parent.owner.lock) {
                parent.owner.waiting = false;
                parent.owner.lock.notify();
            }
        }
    };

package net.zenvalin.android.clnt.transfer;

import android.view.View;
import net.zenvalin.android.client.common.CommonInputDialog;

class MobileWarningPauseListener implements View.OnClickListener {

        final MobileNetworkWarningTask parent;
        private final CommonInputDialog d;

        MobileWarningPauseListener(MobileNetworkWarningTask parent, CommonInputDialog d) {
            this.parent = parent;
            this.d = d;
        }

        /**
         * Same as Ok but leaves stopped false, so the job is paused rather than stopped. Waiting
         * is cleared under the lock before notify.
         */
        @Override public void onClick(View v) {
            d.dismiss();
            parent.owner.paused = true;
            parent.owner.stopped = false;
            synchronized (parent.owner.lock) {
                parent.owner.waiting = false;
                parent.owner.lock.notify();
            }
        }
    };

/*
 * Reacts to the log-on dialog being cancelled by closing it and, if a request is still marked as
 * showing, reopening the request dialog with the canceling message.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

    class LogOnCancelListener implements DialogInterface.OnCancelListener {
        final SFLBaseLogOnActivity activity;

        LogOnCancelListener(SFLBaseLogOnActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Resources r = activity.getResources();
            activity.dismissRequestDialog();

            // The check and the reopen share syncLock, so they happen as one step with respect to
            // any other code taking that lock; -1L is passed to showRequestDialog as is.
            synchronized (activity.syncLock) {
                if (activity.isRequestShowing()) {
                    activity.showRequestDialog(-1L);
                    activity.setRequestMessage(r.getString(R.string.canceling));
                }
            }
        }
    }

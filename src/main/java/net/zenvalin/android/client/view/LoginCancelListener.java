/*
 * Cancel listener for the login dialog. It dismisses the request dialog, then, under the
 * activity's lock, cancels the session helper's request if one is registered.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

/** login cancel listener */
class LoginCancelListener implements DialogInterface.OnCancelListener {
    final ZenvaLinActivity activity;

    LoginCancelListener(ZenvaLinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        boolean bCanceled = false;
        activity.dismissRequestDialog();
        synchronized (activity.lock) {
            if (null != activity.sessionHelper) {
                bCanceled = activity.sessionHelper.cancel();
            }
        }

        // The request dialog is shown again, with -1L, only when cancel reported success. A null
        // helper or a failed cancel leaves it closed.
        if (bCanceled) {
            activity.showRequestDialog(-1L);
        }
    }
}

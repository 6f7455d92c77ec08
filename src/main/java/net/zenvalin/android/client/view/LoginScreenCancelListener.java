/*
 * When the login request dialog is cancelled, this dismisses it and, holding sendLock, asks the
 * current connection to cancel; only a successful cancel reopens the request dialog with -1.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class LoginScreenCancelListener implements
        android.content.DialogInterface.OnCancelListener
{
    final SFLLoginActivity activity;

    LoginScreenCancelListener(SFLLoginActivity loginactivity)
    {
        activity = loginactivity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        boolean cancelled = false;
        activity.dismissRequestDialog();
        // The result runnable clears connection under this same lock.
        synchronized (activity.sendLock)
        {
            if (activity.connection != null)
            {
                cancelled = activity.connection.cancel();
            }
        }
        if (cancelled)
        {
            activity.showRequestDialog(-1L);
        }
    }
}

/*
 * Handles cancelling the share request dialog by setting needsReload, the flag that
 * ShareCancelCallback and ShareRequestThread read.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class ShareCancelListener implements DialogInterface.OnCancelListener
{
    final SFLShareActivity activity;

    ShareCancelListener(SFLShareActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.needsReload = true;
        activity.dismissRequestDialog();

        // If the connection is still busy and a transfer is running, the dialog is shown again,
        // because that work has not finished.
        if ((activity.isConnectionBusy()) && (activity.transferring))
            activity.showRequestDialog(-1L);
    }
}

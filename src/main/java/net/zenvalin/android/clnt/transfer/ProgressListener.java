package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

/**
 * {@link DialogInterface.OnDismissListener} listener implementation for {@link TransferTask} events
 * <p>If the dialog was dismissed without an action, clears the choice flags and posts a state change
 */
class ProgressListener
        implements DialogInterface.OnDismissListener
{
    final TransferTask task;
    private boolean stateFlag;

    ProgressListener(final TransferTask _parent)
    {
        this.task = _parent;
        stateFlag = false;
    }

    public void setStateFlag(final boolean _state)
    {
        this.stateFlag = _state;
    }

    @Override
    public void onDismiss(final DialogInterface di)
    {
        // Assumes the dialog is a FileCollisionDialog. Any other DialogInterface throws
        // ClassCastException.
        final FileCollisionDialog alertDialog = (FileCollisionDialog) di;
        // After a button action, the flags stay as the click listener set them. Only a dismissal
        // without an action clears them.
        if (!alertDialog.isActionTaken())
        {
            this.task.retryFlag = false;
            this.task.skipFlag = false;
            this.task.lastSkipFlag = false;
            // stateFlag is false unless setStateFlag was called.
            this.task.postStateChange(stateFlag, false);
        }
    }
}

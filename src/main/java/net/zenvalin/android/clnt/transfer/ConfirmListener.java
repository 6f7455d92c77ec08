package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.AppPrefs;

/**
 * {@link DialogInterface.OnClickListener} listener implementation for {@link TransferTask} events
 * <p>Enables the mobile network preference and queues the task again
 */
class ConfirmListener
        implements DialogInterface.OnClickListener
{
    final TransferTask task;
    boolean clicked;

    ConfirmListener(final TransferTask _parent)
    {
        this.task = _parent;
        this.clicked = false;
    }

    @Override
    public void onClick(final DialogInterface di, final int id)
    {
        if(!clicked){
            clicked = true;
            // The preference is saved before requeueing. It stays saved even when requestUpload
            // returns false because the task is already queued or has no host.
            AppPrefs.getInstance().setUseMobileNetwork(true);
            task.requestUpload();
            clicked = false;
        }
    }
}

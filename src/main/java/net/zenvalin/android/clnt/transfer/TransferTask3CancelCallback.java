package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.clnt.command.CancelCallback;

/**
 * Never reports cancellation, and clearCancel has no effect.
 */
class TransferTask3CancelCallback implements CancelCallback
{
    final ResumeJobTask task;

    TransferTask3CancelCallback(final ResumeJobTask _parent)
    {
        this.task = _parent;
    }

    @Override
    public boolean isCancelled3()
    {
        return false;
    }

    @Override
    public void clearCancel()
    {
        /* NOP */
    }
}

/*
 * Cancel callback for a resume job: isCancelled3 always returns false and clearCancel does
 * nothing, so cancellation never comes from here.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.clnt.command.CancelCallback;

class ResumeJobCancelCallback implements CancelCallback
{
    final ResumeJobTask task;

    ResumeJobCancelCallback(final ResumeJobTask _parent)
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

/*
 * Wraps a resume job so that its startTransfer runs on whichever thread executes this Runnable.
 */
package net.zenvalin.android.clnt.transfer;

/**
 * Runs {@link ResumeJobTask#startTransfer()}
 */
class ResumeJobRunner implements Runnable
{
    final ResumeJobTask task;

    ResumeJobRunner(final ResumeJobTask _parent)
    {
        this.task = _parent;
    }

    @Override
    public void run()
    {
        this.task.startTransfer();
    }
}

package net.zenvalin.android.clnt.transfer;

/**
 * Runs {@link ResumeJobTask#startTransfer()}
 */
class TransferTask3Runner implements Runnable
{
    final ResumeJobTask task;

    TransferTask3Runner(final ResumeJobTask _parent)
    {
        this.task = _parent;
    }

    @Override
    public void run()
    {
        // Runs on whichever thread executes this runnable.
        this.task.startTransfer();
    }
}

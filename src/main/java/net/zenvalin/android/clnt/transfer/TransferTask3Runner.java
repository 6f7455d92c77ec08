package net.zenvalin.android.clnt.transfer;

/**
 * Runs {@link TransferTask3#startTransfer()}
 */
class TransferTask3Runner implements Runnable
{
    final TransferTask3 task;

    TransferTask3Runner(final TransferTask3 _parent)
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

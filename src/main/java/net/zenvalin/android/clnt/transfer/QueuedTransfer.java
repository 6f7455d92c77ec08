package net.zenvalin.android.clnt.transfer;

public abstract class QueuedTransfer extends TransferTask2 
{
    private boolean downloading;

    public QueuedTransfer(TransferHost host) 
    {
        super(host);
        // Starts true, so a run with no prior request checks canReceive.
        this.downloading = true;
    }

    @Override
    protected final void runTransfer(TransferHost2 transfer) 
    {
        synchronized(lock) 
        {
            // Cleared before the transfer runs, so a request made during it can enqueue again.
            enqueued = false;
        }
        
        // canReceive is checked only when downloading is true; otherwise the transfer always runs.
        if(downloading ? canReceive() : true) 
        {
            performTransfer(transfer);
        }
    }

    @Override
    protected final boolean requestDownload() 
    {
        boolean ret = false;
        
        // Returns false without a context or when already queued; enqueued under lock allows one
        // queue entry at a time.
        if(getContext() != null) 
        {
            synchronized(lock) 
            {
                if(!enqueued) 
                {
                    downloading = false;
                    TransferQueue.getInstance().enqueueThird(this);
                    enqueued = true;
                    ret = true;
                }
            }
        }
        
        return ret;
    }

    @Override
    public boolean requestUpload()
    {
        boolean ret = false;
        
        if(getContext() != null) 
        {
            synchronized(lock)
            {
                if(!enqueued) 
                {
                    downloading = true;
                    TransferQueue.getInstance().enqueueThird(this);
                    enqueued = true;
                    ret = true;
                }
            }
        }
        
        return ret;
    }
}

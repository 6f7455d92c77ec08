package net.zenvalin.android.clnt.transfer;

public abstract class QueuedTransfer extends AbstractTransferTask 
{
    private boolean downloading;

    public QueuedTransfer(TransferHost host) 
    {
        super(host);
        // Starts true, so a run with no prior request checks tryTransfer.
        this.downloading = true;
    }

    @Override
    protected final void runTransfer(SessionProvider transfer) 
    {
        synchronized(lock) 
        {
            // Cleared before the transfer runs, so a request made during it can enqueue again.
            queued = false;
        }
        
        // tryTransfer is checked only when downloading is true; otherwise the transfer always runs.
        if(downloading ? tryTransfer() : true) 
        {
            runTask(transfer);
        }
    }

    @Override
    protected final boolean requestDownload() 
    {
        boolean ret = false;
        
        // Returns false without a context or when already queued; queued under lock allows one
        // queue entry at a time.
        if(context != null) 
        {
            synchronized(lock) 
            {
                if(!queued) 
                {
                    downloading = false;
                    TransferQueue.getInstance().enqueueThird(this);
                    queued = true;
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
        
        if(context != null) 
        {
            synchronized(lock)
            {
                if(!queued) 
                {
                    downloading = true;
                    TransferQueue.getInstance().enqueueThird(this);
                    queued = true;
                    ret = true;
                }
            }
        }
        
        return ret;
    }
}

package net.zenvalin.android.clnt.transfer;

import android.content.Context;

/** Base abstract class for queued transfer tasks */
public abstract class AbstractTransferTask
{
    /** Host that owns this task */
    private TransferHost host = null;
    /** Application context of the host */
    protected Context context = null;
    /** Whether this task is currently queued */
    protected boolean queued = false;
    /** Lock guarding the queued state */
    protected Object lock = new Object();

    /**
     * Wall-clock milliseconds, set once in the constructor.
     */
    private long createdTime = 0;

    /**
     * @param _host owner of this task
     */
    public AbstractTransferTask(final TransferHost _host)
    {
        createdTime = System.currentTimeMillis();
        host = _host;
        // The context stays null when the host or its context is null. Otherwise the task keeps
        // the application context, not the host's.
        if(host != null && host.getContext()!=null)
        {
            context = host.getContext().getApplicationContext();
        }
    }

    /**
     * Runs the task and clears the queued state afterwards
     * @param _service transfer service
     */
    protected void runTransfer(SessionProvider _service)
    {
        runTask(_service);

        // The queued state is cleared only after runTask returns. If runTask throws, it stays true
        // and every later request returns false.
        synchronized (lock) {
            queued = false;
        }
    }

    protected abstract void runTask(SessionProvider _service);

    /**
     * Adds this task to the queue through {@link TransferQueue#enqueueSecond} if it is not queued yet
     * @return true if the task was queued
     */
    protected boolean requestDownload()
    {
        boolean bCreated = false;
        // Without a host, the task is never queued and this returns false.
        if(host!=null){
            // The check, the enqueue and the set share one lock, so concurrent requests queue the
            // task at most once.
            synchronized (lock) {
                if (queued == false) {
                    TransferQueue.getInstance().enqueueSecond(this);
                    queued = true;
                    bCreated = true;
                }
            }
        }
        return bCreated;
    }


    /**
     * Tries the transfer and clears the queued state if it fails
     * @return result of {@link #tryTransfer()}
     */
    protected boolean checkAndReset()
    {
        boolean bCreated = false;
        // A failed attempt clears the queued state so the task can be requested again.
        if(tryTransfer() == false)
        {
            // reset the queued state
            synchronized (lock) {
                queued = false;
            }

        }
        else
        {
            bCreated = true;
        }
        return  bCreated;
    }


    protected abstract boolean tryTransfer();

    /**
     * Queues the task through {@link #requestUpload()}; the first-stage worker then calls
     * {@link #tryTransfer()} before the task runs.
     * @return true if the task was queued
     */
    public boolean start()
    {
        return requestUpload();
    }

    /**
     * Adds this task to the queue through {@link TransferQueue#enqueueFirst} if it is not queued yet
     * @return true if the task was queued
     */
    public boolean requestUpload()
    {
        boolean bCreated = false;
        if(host!=null){
            synchronized (lock) {
                if(queued==false) {
                    // Uploads go through enqueueFirst and downloads through enqueueSecond. Both
                    // share one queued flag, so the task is queued at most once in either
                    // direction.
                    TransferQueue.getInstance().enqueueFirst(this);
                    queued = true;
                    bCreated = true;
                }
            }
        }
        return bCreated;
    }

    /**
     * @return CopyMode type for this data transfer
     */
    public CopyMode getCopyMode()
    {
        return CopyMode.FULL;
    }


    /**
     * @return weight for this task
     */
    public int getWeight()
    {
        return 0;
    }

    protected long getCreatedTime()
    {
        return createdTime;
    }


    protected final TransferHost getHost()
    {
        return this.host;
    }

}

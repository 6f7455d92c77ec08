package net.zenvalin.android.clnt.transfer;

public abstract class TransformBase extends AbstractTransferTask
{
	/**
	 * Create instance of class
	 * @param host
	 */
	public TransformBase( TransferHost host )
	{
		//invoke super constructor
		super( host );
	}

	/**
	 * Enqueues at most once while queued is false, and returns true only when it enqueued. Without
	 * a source it returns false.
	 */
	@Override
	protected final boolean requestDownload()
	{
		boolean autoRetry = false;
		if ( getHost() != null )
		{
			synchronized( lock )
			{
				if ( !queued )
				{
					//request file transfer
					TransferQueue.getInstance().enqueueFourth( this );
					queued = true;
					//no need to continue
					autoRetry = true;
				}
			}
		}
		return autoRetry;
	}

	/**
	 * When tryTransfer() returns true the task is queued again and stays queued. When it returns false,
	 * queued is cleared so requestDownload can enqueue it again. Always returns false.
	 */
	@Override
	protected final boolean checkAndReset()
	{
		if ( !(tryTransfer()) )
		{
			synchronized( lock )
			{
				queued = false;
			}
		}
		else
		{
			//continue
			TransferQueue.getInstance().enqueueFourth( this );
		}
		return false;
	}

	@Override
	protected abstract boolean tryTransfer();

}

package net.zenvalin.android.clnt.transfer;

/**
 * Marks one pending save-path prompt of a receiving thread. A newer prompt for the same peer
 * cancels the older one, so the thread that waits on the older prompt stops asking again.
 */
class ProcessItemThread
{
	private volatile boolean cancelled = false;

	ProcessItemThread()
	{
	}

	void cancel()
	{
		cancelled = true;
	}

	boolean isCancelled()
	{
		return cancelled;
	}
}

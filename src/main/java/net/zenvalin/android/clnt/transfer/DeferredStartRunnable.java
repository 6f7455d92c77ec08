package net.zenvalin.android.clnt.transfer;

class DeferredStartRunnable implements Runnable
{
	final SendFileWork owner;

	DeferredStartRunnable( SendFileWork owner )
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		// Starts only if still in the background and not paused when this runs.
		if( owner.isBackground && ! owner.paused )
		{
			owner.start();
		}
	}
}

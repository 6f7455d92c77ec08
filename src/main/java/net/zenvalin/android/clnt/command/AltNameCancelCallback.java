package net.zenvalin.android.clnt.command;

/** reports cancellation of the owning command */
class AltNameCancelCallback implements CancelCallback
{
	final AltNameCommand owner;
	
	AltNameCancelCallback( AltNameCommand owner )
	{
		this.owner = owner;
	}
	
	/**
	 * Passed to connector.connect, so a reconnect attempt can see that this command was cancelled.
	 */
	@Override
	public boolean isCancelled3()
	{
		return owner.isCancelled2();
	}

    /** do nothing */
	@Override
	public void clearCancel()
	{
		//do nothing
	}
}

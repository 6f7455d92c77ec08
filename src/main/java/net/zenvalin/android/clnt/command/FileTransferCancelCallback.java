package net.zenvalin.android.clnt.command;

/** reports cancellation of the owning task */
class FileTransferCancelCallback implements CancelCallback
{
	final RemoteCopyTask owner;
	
	FileTransferCancelCallback( RemoteCopyTask owner )
	{
		this.owner = owner;
	}
	
	/**
	 * Mirrors the owner's cancel state. clearCancel does nothing, so the owner can't be reset
	 * through this callback.
	 */
	@Override
	public boolean isCancelled3()
	{
		return owner.isCancelled2();
	}

	/** does not support this function */
	@Override
	public void clearCancel() {}
	
}

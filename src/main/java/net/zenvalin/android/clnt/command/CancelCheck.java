/*
 * Adapts a ListDirRequest to CancelCallback: isCancelled3 reports that request's cancel state, and
 * clearCancel does nothing.
 */
package net.zenvalin.android.clnt.command;

class CancelCheck implements CancelCallback 
{
	final ListDirRequest owner;
	
	CancelCheck(ListDirRequest arg)
	{
		owner = arg;
	}

	@Override
	public boolean isCancelled3()
	{
		return owner.isCancelled2();
	}

	@Override
	public void clearCancel()
	{
		
	}
}

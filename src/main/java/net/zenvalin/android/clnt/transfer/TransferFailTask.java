/*
 * Shows a transfer-failed alert, with title and message from resources, when the host has a
 * context; with no context it does nothing at all.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

//class declaration
class TransferFailTask implements Runnable 
{
	final FolderTransferTask owner;
	
	//class constructor
	TransferFailTask(FolderTransferTask owner) 
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public void run() 
	{
		if (owner.getHost().getContext() != null)
		{
			new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(R.string.transferfail)
					.setMessage(R.string.transferfail_msg)
					.show();
		}
	}
}

/*
 * Dismiss handler for a FolderTransferTask dialog that clears the task's busy state unless the
 * task's suppressReset flag is set.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

/** clears the busy state on dismiss unless suppressed */
class DialogDismissListener implements DialogInterface.OnDismissListener
{
	final FolderTransferTask task;
	
	DialogDismissListener( FolderTransferTask task )
	{
		this.task = task;
	}
	
	@Override
	public void onDismiss( DialogInterface dialog )
	{
		if ( !task.suppressReset )
		{
			task.setBusy( false );
		}
	}
}

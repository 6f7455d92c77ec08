package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

/** alert dismiss callback used to resume processing */
class AlertDismissListener implements DialogInterface.OnDismissListener
{
	final FolderTransferTask task;
	
	AlertDismissListener( FolderTransferTask task )
	{
		this.task = task;
	}
	
	/**
	 * Clears dialog so another alert may show, and resumes unless the dialog took action. The
	 * dialog must be a FileCollisionDialog or the cast throws.
	 */
	@Override
	public void onDismiss( DialogInterface dialog )
	{
		//allow another alert to be displayed
		task.dialog = null;
		//continue processing unless dialog took action
		if ( !(((FileCollisionDialog)dialog).isActionTaken()) )
		{
			task.setPaused( false );
		}
	}
}

package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

/** alert dismiss listener that turns off retry and deactivates the task */
class RetryDismissListener implements DialogInterface.OnDismissListener
{
	final FolderTransferTask task;
	
	RetryDismissListener( FolderTransferTask task )
	{
		this.task = task;
	}
	
	/**
	 * Clears dialog. Unless an action was taken, it turns off both retry flags and deactivates the
	 * task. The dialog must be a FileCollisionDialog or the cast throws.
	 */
	@Override
	public void onDismiss( DialogInterface dialog )
	{
		//allow another alert to be displayed
		task.dialog = null;
		//turn off retry unless dialog took action
		if ( !(((FileCollisionDialog)dialog).isActionTaken()) )
		{
			task.autoRetry = false;
			task.allowRetry = false;
			task.setActive( false );
		}
	}
}

/*
 * Skip button, labelled cancel, of the folder dialog from DirExistTask. If the all-the-same box is
 * ticked, it stores skip as the standing choice and presses skip on owner.currentDialog. In every
 * case it clears both renameDirs and overwriteDirs and sets responded under waitLock before
 * notifying the waiting thread.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

//class declaration
class SkipClickListener implements DialogInterface.OnClickListener 
{
	final DirExistTask task;
	
	//class constructor
	SkipClickListener(DirExistTask task) 
	{
		super();
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		FileCollisionDialog ddd = (FileCollisionDialog) dialog;//cast
		
		//all the same check box is clicked.
		if(ddd.isAllTheSameChecked())
		{
			this.task.owner.overwrite = false;
			this.task.owner.rename = false;
			this.task.owner.skip = true;
			
			if(this.task.owner.currentDialog != null)
			{
				this.task.owner.currentDialog.clickSkip();
			}
		}
		this.task.owner.renameDirs = false;
		this.task.owner.overwriteDirs = false;
		
		synchronized(this.task.owner.waitLock)
		{
			this.task.owner.responded = true;
			this.task.owner.waitLock.notify();
		}
	}
}

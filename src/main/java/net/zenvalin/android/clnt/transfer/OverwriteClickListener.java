/*
 * Overwrite button of the folder dialog from DirExistTask. If the all-the-same box is ticked, it
 * stores overwrite as the standing choice and presses overwrite on owner.currentDialog. In every
 * case it sets overwriteDirs, clears renameDirs, and sets responded under waitLock before
 * notifying the waiting thread.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

//class declaration
class OverwriteClickListener implements DialogInterface.OnClickListener
{
	final DirExistTask task;
	
	//class constructor
	OverwriteClickListener(DirExistTask task) 
	{
		super();
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		FileCollisionDialog ddd = (FileCollisionDialog) dialog;
		
		// all the same check box is clicked.
		if(ddd.isAllTheSameChecked())
		{
			this.task.owner.overwrite = true;
			this.task.owner.rename = false;
			this.task.owner.skip = false;
			
			if(this.task.owner.currentDialog != null) 
			{
				this.task.owner.currentDialog.clickOverwrite();
			}
		}
		this.task.owner.renameDirs = false;
		this.task.owner.overwriteDirs = true;
		
		synchronized(this.task.owner.waitLock) 
		{
			task.owner.responded = true;
			task.owner.waitLock.notify();
		}
	}
}

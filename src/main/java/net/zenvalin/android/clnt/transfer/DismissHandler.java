/*
 * Dismiss listener for the folder dialog from DirExistTask. It clears owner.dirExistDialog and,
 * when no button was used, renames and overwrites nothing and requests a listing of the stored
 * path.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class DismissHandler implements DialogInterface.OnDismissListener 
{
	final FolderTransferTask owner;
	
	//message string
	private String message;
	
	//class constructor
	DismissHandler(FolderTransferTask owner) 
	{
		super();
		this.owner = owner;
		this.message = "";
	}
	
	//set message
	public void setMessage(String val)
	{
		// Null is ignored, which keeps the previous path or the empty start value.
		if(val != null) 
		{
			this.message = val;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
		this.owner.dirExistDialog = null;
		FileCollisionDialog das = (FileCollisionDialog) dialogInterface;
		
		if(!das.isActionTaken())
		{
			this.owner.renameDirs = false;
			this.owner.overwriteDirs = false;
			this.owner.requestDirListing(message);
		}
	}
}

package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.StringHolder;

//class declaration
class DirExistTask implements Runnable 
{
	final FolderTransferTask owner;
	
	private final StringHolder info;
	
	//class constructor
	DirExistTask(FolderTransferTask owner, StringHolder str) 
	{
		super();
		this.owner = owner;
		info = str;
	}
	
	//run implementation
	@Override
	public void run() 
	{
		// The same path feeds the notice, the dismiss message and the dialog text.
		String path = info.text;
		
		// no context to show a dialog on: answer without asking
		if(this.owner.getHost().getContext() == null) 
		{
			// With no dialog possible, both flags false means neither rename nor overwrite.
			this.owner.renameDirs = false;
			this.owner.overwriteDirs = false;
			
			// responded is set and notified under waitLock so the thread waiting on waitLock
			// sees the answer when woken.
			synchronized(this.owner.waitLock) 
			{
				owner.responded = true;
				owner.waitLock.notify();
			}
		}
		
		// ask the user
		else 
		{
			final FileCollisionDialog filecollision_dlg = new FileCollisionDialog(this.owner.getHost().getContext());
			
			// Kept so DirExistCancelListener can press skip on it under "all the same";
			// DismissHandler resets it to null.
			this.owner.dirExistDialog = filecollision_dlg; 
			this.owner.showNotification(this.owner.getHost().getContext(), 
					this.owner.getHost().getContext(), 
					this.owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_dir_exist),
					path, true);
			
			//dismiss handler
			this.owner.dismissHandler.setMessage(path);

			// dismissHandler already holds this path, so a dismissal with no button taken shows
			// it.
			filecollision_dlg
				.setCancelableOption(false)
				.setTitleResId(R.string.notify)
				.setMessage(this.owner.getHost().getContext().getResources().getString(R.string.fileexistalready_msg_f, path))
				.setDismissCallback(this.owner.dismissHandler)
				.setOverwriteListener(new OverwriteClickListener(this))
				.setRenameListener(new RenameClickListener(this)) //rename
				.setSkipText(R.string.cancel)
				.setSkipListener(new SkipClickListener(this)) //skip
				.show();
		}
	}
}

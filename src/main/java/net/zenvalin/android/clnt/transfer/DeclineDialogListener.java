package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

/**
 * Records a rename choice on the first click only, then wakes the thread waiting on waitLock.
 */
class DeclineDialogListener implements
		android.content.DialogInterface.OnClickListener {
	final FolderTransferTask owner;

	// set on the first click; later clicks are ignored
	boolean handled = false;

	DeclineDialogListener(final FolderTransferTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (!this.handled) {
			this.handled = true;

			FileCollisionDialog ncd = (FileCollisionDialog) dialog;
			// With "all the same" checked, later collisions are renamed without asking.
			if (ncd.isAllTheSameChecked()) {
				owner.overwrite = false;
				owner.rename = true;
				owner.skip = false;
				if (owner.collisionDialog != null) {
					owner.collisionDialog.clickRename();
				}
			}

			owner.declined = true;
			owner.accepted = false;
			owner.cancelRequested = false;

			// declined is set before notify, so the woken thread reads this choice.
			synchronized (owner.waitLock) {
				owner.waiting = false;
				owner.waitLock.notify();
			}
		}
	}
}

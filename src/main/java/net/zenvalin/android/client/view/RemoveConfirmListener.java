/*
 * OK handler for the remove-directory dialog that calls startOpenPath on the owner's activity with
 * the captured target path.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class RemoveConfirmListener implements DialogInterface.OnClickListener {
    final RemoveDirAction owner;
	private final String path;

	RemoveConfirmListener(RemoveDirAction owner, String path) {
        this.owner = owner;
		this.path = path;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.startOpenPath(path);
	}
}

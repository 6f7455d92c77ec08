/*
 * OK-button handler for the confirmation dialog built by ShareDeleteListener. The directory path
 * is captured when the dialog is built, so a later change of the current item does not change
 * which path openDirectory receives.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class ConfirmShareRemovalListener implements android.content.DialogInterface.OnClickListener {
	final ShareDeleteListener owner;
	private final String path;

    ConfirmShareRemovalListener(final ShareDeleteListener owner, final String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.openDirectory(this.path);

        return;
    }

}

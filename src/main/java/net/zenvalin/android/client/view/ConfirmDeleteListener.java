/*
 * OK-button handler of the delete confirmation dialog built by DeleteListener. It reads the
 * activity's current item when the button is clicked, not when the dialog is built, and passes it
 * to openFileItem.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class ConfirmDeleteListener implements android.content.DialogInterface.OnClickListener {
	final DeleteListener owner;
	
	ConfirmDeleteListener(final DeleteListener owner) {
		this.owner = owner;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.openFileItem(this.owner.activity.currentItem);

        return;
    }

}

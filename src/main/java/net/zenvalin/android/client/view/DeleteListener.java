/*
 * Menu callback that asks for confirmation before deleting the current item. With no current item
 * it only closes the menu and returns false. If checkExternalPermission returns true, it stops
 * with the menu still open and returns false. Otherwise it closes the menu and shows an OK/Cancel
 * dialog whose OK button runs ConfirmDeleteListener, and returns true.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

/** deletion of a file */
class DeleteListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	DeleteListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuDialogItem reply) {
		boolean setup = false;

        if (null == this.activity.currentItem) {
            this.activity.dismissItemMenu();
        } else {
            Resources aRes = this.activity.getResources();
            // When getResources returns null, the permission notice text is passed as null.
            if(this.activity.checkExternalPermission(this.activity.currentItem.getName(), aRes==null?null:aRes.getString(R.string.noti_external_perm_delete))) {
                setup = false;
            } else {
                this.activity.dismissItemMenu();

                String message = this.activity.getResources().getString(R.string.deletefile_confirm_msg_f,
                                                                        this.activity.currentItem.getName());
                new AlertDialog.Builder(this.activity).setTitle(R.string.confirm).setMessage(message).
                    setPositiveButton(R.string.ok, new ConfirmDeleteListener(this)).setCancelable(true).
                    setNegativeButton(R.string.cancel, null).show();

                setup = true;
            }
        }

		return setup;
	}

}

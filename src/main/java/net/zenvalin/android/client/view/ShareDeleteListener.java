/*
 * Menu callback that, for a directory item, shows an OK/Cancel dialog with the
 * rmallshare_confirm_msg_f text formatted with the item's name. OK runs
 * ConfirmShareRemovalListener with the path captured here. Non-directory items only close the
 * menu, and both cases return true.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.store.FileType;

/** remove a share */
class ShareDeleteListener implements MenuItemCallback {
    final SFLLocalFSSearchResultActivity activity;

    ShareDeleteListener(SFLLocalFSSearchResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuDialogItem reply) {
        this.activity.dismissItemMenu();

        // currentItem is dereferenced here, so it must be non-null. The menu is already closed
        // when this runs.
        if (FileType.TYPE_DIR == this.activity.currentItem.getState()) {
            String path = this.activity.currentItem.getName();

            Resources aRes = this.activity.getResources();
            String message = aRes.getString(
                    R.string.rmallshare_confirm_msg_f,
                    path);
            new AlertDialog.Builder(this.activity).setTitle(R.string.confirm).setMessage(message).
                    setPositiveButton(R.string.ok, new ConfirmShareRemovalListener(this, path)).
                    setNegativeButton(R.string.cancel, null).setCancelable(true).show();
        }

        return true;
    }

}

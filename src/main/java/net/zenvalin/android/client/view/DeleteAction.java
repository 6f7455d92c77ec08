/*
 * Asks for confirmation before deleting the selected item. Pressing OK hands off to
 * DeleteConfirmListener, which runs the activity's single-item action.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.res.Resources;

import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.clnt.R;

class DeleteAction implements MenuItemCallback {
    final SFLLocalFSFileListActivity activity;

    DeleteAction(SFLLocalFSFileListActivity sFLFileListActivity) {
        activity = sFLFileListActivity;
    }

    @Override
    public boolean onSelected(MenuDialogItem menuItem2) {
        Resources res = activity.getResources();
        FileQuery query = activity.getCurrentQuery();
        // The confirm dialog opens when there is no current query, or when checkExternalPermission
        // returns false for the query path. When it returns true this method does nothing, not
        // even closing the item menu. A null Resources gives the check a null message.
        if(query == null ||
                !activity.checkExternalPermission(query.getPath(), res == null ? null : res.getString(R.string.noti_external_perm_delete))) {
            activity.dismissItemMenu();
            // delete file/folder
            String msg = activity.getResources().getString(R.string.deletefile_confirm_msg_f, activity.selectedItem.getName());
            (new AlertDialog.Builder(activity))
                    .setTitle(R.string.confirm)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, new DeleteConfirmListener(this))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
        return true;
    }
}

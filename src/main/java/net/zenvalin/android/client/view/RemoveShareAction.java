/*
 * Confirms, then starts the removal of all shares under a selected folder. The OK button passes
 * the joined path to RemoveShareConfirmListener, which calls the activity's startRefreshTask.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.FileType;

class RemoveShareAction implements MenuItemCallback {
    final SFLLocalFSFileListActivity activity;

    RemoveShareAction(SFLLocalFSFileListActivity sFLFileListActivity) {
        activity = sFLFileListActivity;
    }

    @Override
    public boolean onSelected(MenuDialogItem menuItem2) {
        activity.dismissItemMenu();
        FileQuery query = activity.getCurrentQuery();
        // Only a directory entry with a current query gets a dialog. For any other item the menu
        // just closes and true is returned.
        if(query != null && FileType.TYPE_DIR == activity.selectedItem.getState()) {
            // The current folder path is joined with the item name. The same string is shown in
            // the message and sent on OK.
            String sharedPath = TextUtil.joinPath(query.getPath(), activity.selectedItem.getName());
            String confirmMsg = activity.getResources().getString(R.string.rmallshare_confirm_msg_f, sharedPath);
            (new AlertDialog.Builder(activity))
                    .setTitle(R.string.confirm)
                    .setMessage(confirmMsg)
                    .setPositiveButton(R.string.ok, new RemoveShareConfirmListener(this, sharedPath))
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(true)
                    .show();
        }
        return true;
    }
}

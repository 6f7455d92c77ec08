/*
 * Context-menu action that asks for confirmation before acting on the selected directory. After
 * closing the menu, it builds an alert naming the item, and the alert's OK button runs a
 * PTPFSSearchRemoveConfirmListener for that path. Items that are not directories get no dialog,
 * yet the menu is still closed and true is returned in both cases.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.FileType;

class PTPFSSearchRemoveDirAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    PTPFSSearchRemoveDirAction(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        activity.dismissContextMenu();

        if (FileType.TYPE_DIR == activity.currentItem.getState()) {
            String fpath = activity.currentItem.getName();
            String msg = activity.getResources().getString(R.string.rmallshare_confirm_msg_f, fpath);
            new AlertDialog.Builder(activity).setTitle(R.string.confirm)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new PTPFSSearchRemoveConfirmListener(this, fpath))
                .setCancelable(true)
                .show();
        }

        return true;
    }
}

/*
 * Context-menu action for the search result under the cursor. It wraps activity.currentItem in a
 * one-element list and configures a new PTPFS task with the device label (the display name, or the
 * device name when that is empty), the up-id and the user id. Case sensitivity is the inverse of
 * isCaseInsensitive(). It then closes the menu, updates the paste menu and sends the user to pick
 * a destination path.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.clnt.R;

class MovePasteAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    MovePasteAction(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        ArrayList selectedList = new ArrayList();
        selectedList.add(activity.currentItem);
        // Unlike the copy action, hidden files are never excluded here, and the task is a move
        // (prepare()) rather than a copy().
        TaskHolder.getInstance().newTask().configure(FileSystemType.PTPFS, TextUtil.defaultIfEmpty(activity.devInfo.getDispName(), activity.devInfo.getDevName()),
                activity.devInfo.getUpId(), "", activity.userId,
                selectedList, false, false, !activity.isCaseInsensitive()).prepare();

        activity.dismissContextMenu();
        activity.updatePasteMenu();
        activity.startLogOn(R.string.select_paste_path_msg, false, false, null);

        return true;
    }
}

package net.zenvalin.android.client.view;

import java.util.ArrayList;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.clnt.R;

/**
 * Menu action that starts a copy task for the current item, then asks the user for a paste
 * destination.
 */
class CopyPasteAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    CopyPasteAction(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        ArrayList selectedList = new ArrayList();
        selectedList.add(activity.currentItem);

        // The source is named by the device label; search results carry full paths. Hidden files are excluded
        // unless the preference shows them. Unlike the move action, this task is a copy().
        TaskHolder.getInstance().newTask().configure(FileSystemType.PTPFS, TextUtil.defaultIfEmpty(activity.devInfo.getDispName(), activity.devInfo.getDevName()),
                activity.devInfo.getUpId(), "", activity.userId, selectedList, false, !AppPrefs.getInstance().isShowHiddenFile(),
                !activity.isCaseInsensitive()).copy();

        activity.dismissContextMenu();
        activity.updatePasteMenu();
        activity.startLogOn(R.string.select_paste_path_msg, false, false, null);

        return true;
    }
}

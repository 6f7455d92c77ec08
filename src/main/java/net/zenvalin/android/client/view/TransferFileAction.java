package net.zenvalin.android.client.view;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

/**
 * Row menu "add bookmark" of a remote folder list.
 */
class TransferFileAction implements MenuItemCallback
{
    final SFLPTPFSFileListActivity activity;

    TransferFileAction(SFLPTPFSFileListActivity act)
    {
        this.activity = act;
    }

    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        activity.dismissFileMenu();
        FileQuery q = activity.getCurrentQuery();
        if ((null != q) && (null != activity.mSelectedFile))
        {
            activity.showAddBookmarkDialog(TextUtil.joinPath(q.getPath(), activity.mSelectedFile.getName()), (short) 1);
        }
        return true;
    }
}

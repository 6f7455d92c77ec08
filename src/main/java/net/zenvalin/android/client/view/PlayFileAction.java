package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.List;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.store.FileType;

/**
 * Row menu "play" of a remote audio file: asks how to play it (at once, new list, add to list).
 */
class PlayFileAction implements MenuItemCallback
{
    final SFLPTPFSFileListActivity activity;

    PlayFileAction(SFLPTPFSFileListActivity act)
    {
        this.activity = act;
    }

    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        activity.dismissFileMenu();
        // Directories are not played; the selection is reported as not handled.
        if ((null == activity.mSelectedFile) || (FileType.TYPE_DIR == activity.mSelectedFile.getState()))
        {
            return false;
        }
        List files = new ArrayList();
        files.add(activity.mSelectedFile);
        activity.playSelected(files, false);
        return true;
    }
}

package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.PathInputDialog;

/**
 * Row menu "rename" of a remote folder list: asks for the new name; OK renames through
 * startTaskWithPair.
 */
class RenameFileAction implements MenuItemCallback
{
    final SFLPTPFSFileListActivity activity;

    RenameFileAction(SFLPTPFSFileListActivity act)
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
            Resources res = activity.getResources();
            PathInputDialog dialog = new PathInputDialog(activity);
            // The listener gets the full old path; the dialog shows the bare name.
            activity.renameListener.configure(TextUtil.joinPath(q.getPath(), activity.mSelectedFile.getName()), dialog);
            dialog.setTitleText(res.getString(R.string.rename))
                    .setBasePath(activity.mSelectedFile.getName())
                    .setInitialPath(activity.mSelectedFile.getName())
                    .setLeftClickListener(activity.renameListener)
                    .show();
        }
        return true;
    }
}

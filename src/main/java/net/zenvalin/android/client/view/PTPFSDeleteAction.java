package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

/**
 * Row menu "delete" of a remote folder list: asks for confirmation, then deletes the entry.
 */
class PTPFSDeleteAction implements MenuItemCallback
{
    final SFLPTPFSFileListActivity activity;

    PTPFSDeleteAction(SFLPTPFSFileListActivity act)
    {
        this.activity = act;
    }

    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        activity.dismissFileMenu();
        if (null != activity.mSelectedFile)
        {
            Resources res = activity.getResources();
            List selection = new ArrayList();
            selection.add(activity.mSelectedFile);
            // OK deletes through the same path as a multi-select delete of one entry.
            new AlertDialog.Builder(activity).setTitle(R.string.confirm)
                    .setMessage(res.getString(R.string.deletefile_confirm_msg_f, activity.mSelectedFile.getName()))
                    .setPositiveButton(R.string.ok, new PTPFSDeleteConfirmListener(activity, selection, false))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
        return true;
    }
}

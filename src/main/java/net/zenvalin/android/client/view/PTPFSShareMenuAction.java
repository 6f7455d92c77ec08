/*
 * Menu action that opens SFLShareActivity for the selected file with request code 1, after closing
 * the file menu. Nothing opens without a current query, and the members-only check stops it with a
 * notice.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.clnt.R;

class PTPFSShareMenuAction implements MenuItemCallback {
    final SFLPTPFSFileListActivity activity;

    PTPFSShareMenuAction(SFLPTPFSFileListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuDialogItem item) {
        activity.dismissFileMenu();
        FileQuery path = activity.getCurrentQuery();
        if (null != path) {
            // sharing is only available to members
            if (AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
                Resources res = activity.getResources();
                activity.showAlert(
                        res.getString(R.string.notify),
                        res.getString(R.string.function_for_member_msg),
                        0, true);

                return true;
            }

            // The share path is the current folder joined with the selected file name.
            // Remote use over the mobile network (the user's setting) is passed as "y" or "n".
            Intent intent = new Intent(activity, SFLShareActivity.class);
            intent.putExtra("SHAREPATH", TextUtil.joinPath(path.getPath(), activity.mSelectedFile.getName()));
            // UPID carries getBasePath, just like the send action.
            intent.putExtra("UPID", activity.getBasePath());
            intent.putExtra("MOBILENETWORK", AppPrefs.getInstance().isRemoteUseMobileNetwork() ? "y" : "n");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                // An ActivityNotFoundException is swallowed, leaving the menu closed with no
                // message; every path returns true.
                activity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException anf) {
            }
        }
        return true;
    }
}

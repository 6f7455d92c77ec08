/*
 * Menu action that opens SFLSendFileActivity for the selected file with request code 2. It closes
 * the file menu first, shows an upgrade notice when the device reports a protocol version below 2,
 * and shows a members-only notice when the stored user id equals the app name.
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

class PTPFSSendFileAction implements MenuItemCallback {
    final SFLPTPFSFileListActivity activity;

    PTPFSSendFileAction(SFLPTPFSFileListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuDialogItem item) {
        activity.dismissFileMenu();
        // A null devInfo skips the version check and goes on to the send path.
        if (activity.devInfo != null && activity.devInfo.getProtoVerCode() < 2) {
            Resources res = activity.getResources();
            if (res != null) {
                activity.showAlert(res.getString(R.string.notify),
                        res.getString(R.string.upgrade_svr_msg),
                        0,
                        true);
            }
        } else {
            FileQuery path = activity.getCurrentQuery();
            if (null != path) {
                // sending is only available to members
                if (AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
                    Resources res = activity.getResources();
                    activity.showAlert(
                            res.getString(R.string.notify),
                            res.getString(R.string.function_for_member_msg),
                            0, true);

                    return true;
                }

                Intent intent = new Intent(activity, SFLSendFileActivity.class);
                // SHAREPATH is the current folder joined with the selected file name; the file
                // object itself goes in FILEINFO, so it must be a type an intent extra accepts.
                intent.putExtra("SHAREPATH", TextUtil.joinPath(path.getPath(), activity.mSelectedFile.getName()));
                intent.putExtra("FILEINFO", activity.mSelectedFile);
                // UPID, USERID and DEVNM are filled from getBasePath, getServerId and getRootPath.
                intent.putExtra("UPID", activity.getBasePath());
                intent.putExtra("USERID", activity.getServerId());
                intent.putExtra("DEVNM", activity.getRootPath());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try {
                    // A missing target activity is ignored without a message; every branch returns
                    // true.
                    activity.startActivityForResult(intent, 2);
                } catch (ActivityNotFoundException anf) {
                }
            }
        }
        return true;
    }
}

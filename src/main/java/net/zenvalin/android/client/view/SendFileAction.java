package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.clnt.R;

/**
 * Opens the send-file screen for the selected item, with the same member-only check as sharing.
 */
class SendFileAction implements MenuItemCallback {
    final SFLLocalFSFileListActivity activity;

    SendFileAction(SFLLocalFSFileListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuItem2 item) {
        activity.dismissItemMenu();
        FileQuery query = activity.isAlbumArtShown();
        if(query != null) {
            if(AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
                // function only for member
                Resources res = activity.getResources();
                activity.showAlert(res.getString(R.string.notify), res.getString(R.string.function_for_member_msg), 0, true);
            } else {
                Intent intent = new Intent(activity, SFLSendFileActivity.class);
                // Along with the joined path, the item itself goes as FILEINFO. Base path, server
                // id and root path fill UPID, USERID and DEVNM.
                intent.putExtra("SHAREPATH", TextUtil.joinPath(query.getPath(), activity.selectedItem.getName()));
                intent.putExtra("FILEINFO", activity.selectedItem);
                intent.putExtra("UPID", activity.getBasePath());
                intent.putExtra("USERID", activity.getServerId());
                intent.putExtra("DEVNM", activity.getRootPath());

                intent.addFlags(0x20000000);
                try {
                    // Request code 2 keeps this result apart from the share screen's code 1. A
                    // missing target activity is ignored.
                    activity.startActivityForResult(intent, 2);
                } catch(ActivityNotFoundException e) {
                }
            }
        }
        return true;
    }
}

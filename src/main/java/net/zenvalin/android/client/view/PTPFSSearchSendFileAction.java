/*
 * Context-menu action that opens the send-file screen for the selected search result unless the
 * device or the user is turned away first. A server whose protocol version code is below 2 gets an
 * upgrade notice, and a user id equal to the app name gets a members-only notice. Otherwise
 * SFLSendFileActivity starts with request code 2, carrying the item's name, the item itself and
 * three values read from the activity.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.clnt.R;

class PTPFSSearchSendFileAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    PTPFSSearchSendFileAction(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        Intent intent;
        String notification;
        Resources res = null;

        activity.dismissContextMenu();

        // A missing devInfo skips the version check and falls through to the user-id check.
        if ((activity.devInfo != null) && (activity.devInfo.getProtoVerCode() < 2)) {
            res = activity.getResources();
            if (res != null) {
                notification = res.getString(R.string.notify);
                activity.showAlert(notification, res.getString(R.string.upgrade_svr_msg), 0, true);
            }
        } else if (AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
            res = activity.getResources();
            notification = res.getString(R.string.notify);
            activity.showAlert(notification, res.getString(R.string.function_for_member_msg), 0, true);
        } else {
            intent = new Intent(activity, SFLSendFileActivity.class);
            intent.putExtra("SHAREPATH", activity.currentItem.getName());
            intent.putExtra("FILEINFO", activity.currentItem);
            intent.putExtra("UPID", activity.getKeywordText());
            intent.putExtra("USERID", activity.getSearchRoot());
            intent.putExtra("DEVNM", activity.getSearchPath());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                // If no activity handles the intent, the exception is swallowed and the action
                // still returns true.
                activity.startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException ex) {}
        }

        return true;
    }
}

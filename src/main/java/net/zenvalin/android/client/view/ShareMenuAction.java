/*
 * Opens SFLShareActivity for the selected item. If the current user id equals the app name, a
 * member-only notice is shown instead. newIntent builds the intent apart from onSelected, and the
 * two-argument constructor sets the request code used to start it.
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

class ShareMenuAction implements MenuItemCallback {
    final SFLLocalFSFileListActivity activity;
    /** The result code the screen opened gets; SendFileAction opens its own with 2. */
    private final int requestCode;

    ShareMenuAction(SFLLocalFSFileListActivity activity) {
        // The one-argument form uses request code 1.
        this(activity, 1);
    }

    ShareMenuAction(SFLLocalFSFileListActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public boolean onSelected(MenuDialogItem menuItem2) {
        activity.dismissItemMenu();
        FileQuery query = activity.getCurrentQuery();
        if(query != null) {
            if(AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
                // function only for member
                Resources res = activity.getResources();
                activity.showAlert(res.getString(R.string.notify), res.getString(R.string.function_for_member_msg), 0, true);
            } else {
                Intent intent = newIntent(query);

                // FLAG_ACTIVITY_SINGLE_TOP stops a new instance being stacked when the share
                // screen is already on top. ActivityNotFoundException is caught and ignored, so
                // the method still returns true.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch(ActivityNotFoundException e) {
                }
            }
        }
        return true;
    }

    /** The intent of the screen to open for the selected item of query's folder. */
    Intent newIntent(FileQuery query) {
        Intent intent = new Intent(activity, SFLShareActivity.class);
        // SHAREPATH is the current folder path joined with the item name. UPID is an empty string,
        // and MOBILENETWORK is a fixed value.
        intent.putExtra("SHAREPATH", TextUtil.joinPath(query.getPath(), activity.selectedItem.getName()));
        intent.putExtra("UPID", "");
        intent.putExtra("MOBILENETWORK", "y");
        return intent;
    }
}

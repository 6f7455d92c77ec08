/*
 * Menu callback that closes the item menu, then either shows a members-only notice or starts
 * SFLSendFileActivity for the current item. The notice is shown when the stored user id equals the
 * app name. In that case no activity is started, and true is still returned.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

/** prepare to send a file */
class SendFileListener implements MenuItemCallback {
    final SFLLocalFSSearchResultActivity activity;

    SendFileListener(final SFLLocalFSSearchResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuDialogItem reply) {
        this.activity.dismissItemMenu();

        if (AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
            Resources aRes = this.activity.getResources();
            this.activity.showAlert(aRes.getString(R.string.notify), aRes.getString(R.string.function_for_member_msg), 0, true);
        } else {
            // SHAREPATH carries the item name and FILEINFO carries the item itself. UPID, USERID
            // and DEVNM are filled from the keyword text, the search root and the search path in
            // that order. SINGLE_TOP reuses an instance already on top.
            Intent sendIntent = new Intent(this.activity, SFLSendFileActivity.class);
            sendIntent.putExtra("SHAREPATH",      this.activity.currentItem.getName());
            sendIntent.putExtra("FILEINFO",       this.activity.currentItem);
            sendIntent.putExtra("UPID",           this.activity.getKeywordText());
            sendIntent.putExtra("USERID",         this.activity.getSearchRoot());
            sendIntent.putExtra("DEVNM",          this.activity.getSearchPath());
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 2 tags the result. A missing activity is caught and ignored, and the
            // method still returns true.
            try {
                this.activity.startActivityForResult(sendIntent, 2);
            } catch (ActivityNotFoundException anf) {
            }
        }

        return true;
    }

}

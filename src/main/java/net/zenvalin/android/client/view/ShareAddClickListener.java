/*
 * Handles the confirm button of the share edit dialog. setTarget records the share path, the
 * chosen user id and the dialog. onClick passes these, with the dialog's read, write and mobile
 * checkbox states, to the activity's startDialogTask.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.ShareEditDialog;

class ShareAddClickListener implements View.OnClickListener {
    
    final UserListAdapter adapter;
    
    String loginId = "";
    String userName = "";
    ShareEditDialog dialog = null;

    
    ShareAddClickListener(UserListAdapter adapter) {
        this.adapter = adapter;
        loginId = "";
        userName = "";
        dialog = null;
    }

    
    void setTarget(String sharePath, String loginId, ShareEditDialog dialog) {
        // The share path is kept in loginId and the user id in userName, and a null becomes an
        // empty string. onClick does nothing until a dialog has been set.
        this.loginId = TextUtil.nonNullOrDefault(sharePath, "", true);
        this.userName = TextUtil.nonNullOrDefault(loginId, "", true);
        this.dialog = dialog;
    }
    
    
    @Override
    public void onClick(View v) {
        if (dialog != null) {
            adapter.activity.startDialogTask(loginId, userName, dialog.isReadChecked(), dialog.isWriteChecked(), dialog.isMobileChecked(), dialog);
        }
    }
}

/*
 * Opens a password dialog when the delete-user button on the user setting screen is clicked. The
 * dialog shows the deluser title and the stored user id, with the confirm input hidden, so only
 * one password field is asked for. The activity's shared passwordAction is given the dialog
 * through setItem and is also set as its left-button listener, so that action works on this
 * dialog.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.PasswordDialog;
import net.zenvalin.android.clnt.R;

/**
 * Listener for click on delete user button on user setting screen.
 */
class DeleteUserClickListener implements View.OnClickListener {
    /**
     * Owning screen; it supplies resources and the shared passwordAction.
     */
    final SFLUserAccountSettingActivity activity;

    /**
     * Creates instance of DeleteUserClickListener.
     * @param activity SFLUserAccountSettingActivity instance.
     */
    DeleteUserClickListener(SFLUserAccountSettingActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        Resources resources = activity.getResources();

        PasswordDialog dialog = new PasswordDialog(activity);
        // The action is bound to the dialog before show, so a left-button click always finds this
        // dialog set.
        activity.passwordAction.setItem(dialog);
        dialog
                .setTitleText(resources.getString(R.string.deluser))
                .setContentsText(AppPrefs.getInstance().getUserId())
                .setHideConfirmInput(true)
                .setLeftClickListener(activity.passwordAction)
                .show();
    }
}

/*
 * Click handler that reads the new and confirming passwords from the PasswordDialog set through
 * setItem and hands both, with the dialog, to changePassword.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.PasswordDialog;

class ItemWithNameClickListener implements View.OnClickListener {
    final SFLSettingActivity activity;
    PasswordDialog item;

    ItemWithNameClickListener(SFLSettingActivity ac) {
        activity = ac;
        item = null;
    }

    void setItem(PasswordDialog it) {
        item = it;
    }

    @Override
    public void onClick(View v) {
        if (item != null) {
            String pw = item.getPassword();
            String cpw = item.getConfirmPassword();

            // A null or empty password ends the click silently; the confirmation is not compared
            // here but passed on.
            if(pw == null || pw.isEmpty()) {
                return;
            }

            activity.changePassword(pw, cpw, item);
        }
    }
}

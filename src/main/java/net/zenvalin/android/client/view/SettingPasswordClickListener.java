/*
 * Click handler that passes the password from the PasswordDialog set through setItem, together
 * with the dialog, to verifyPasswordAndRun.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.PasswordDialog;

class SettingPasswordClickListener implements View.OnClickListener {
    final SFLSettingActivity activity;
    PasswordDialog item;

    SettingPasswordClickListener(SFLSettingActivity ac) {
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
            // Only a null password is ignored; an empty one is still passed on for verification.
            if(pw == null) {
                return;
            }

            activity.verifyPasswordAndRun(pw, item);
        }
    }
}

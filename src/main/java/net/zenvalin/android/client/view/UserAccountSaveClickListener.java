package net.zenvalin.android.client.view;

import android.view.View;

/**
 * Click listener on the user account setting screen.
 */
class UserAccountSaveClickListener implements View.OnClickListener {
    final SFLUserAccountSettingActivity activity;

    /**
     * Creates instance of UserAccountSaveClickListener.
     * @param activity SFLUserAccountSettingActivity instance.
     */
    UserAccountSaveClickListener(SFLUserAccountSettingActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // The returned value is discarded; the click only makes this call.
        activity.showPictureMenu();
    }
}

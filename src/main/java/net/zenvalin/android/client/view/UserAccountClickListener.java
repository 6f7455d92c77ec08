package net.zenvalin.android.client.view;

import android.view.View;

/**
 * Click listener on the user account setting screen that starts account deletion.
 */
class UserAccountClickListener implements View.OnClickListener {
    final SFLUserAccountSettingActivity activity;

    /**
     * Creates instance of UserAccountClickListener.
     * @param activity SFLUserAccountSettingActivity instance.
     */
    UserAccountClickListener(SFLUserAccountSettingActivity activity){
        this.activity = activity;

    }
    @Override
    public void onClick(View v) {
        // Every click calls deleteAccount; this listener keeps no state.
        activity.deleteAccount();
    }
}

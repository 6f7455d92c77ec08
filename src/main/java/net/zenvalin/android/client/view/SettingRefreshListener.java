package net.zenvalin.android.client.view;

import android.view.View;

/**
 * Language button of the settings screen: opens the language dialog.
 */
class SettingRefreshListener implements View.OnClickListener {
    final SFLSettingActivity activity;

    SettingRefreshListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showLanguageDialog();
    }
}

package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.CheckedTextView;

import net.zenvalin.android.client.common.AppPrefs;

/**
 * Show-hidden-files check: the setting is only kept on this phone, so nothing is sent.
 */
class ToggleCheckListener implements View.OnClickListener {
    final SFLSettingActivity activity;

    ToggleCheckListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CheckedTextView check = (CheckedTextView) v;
        check.toggle();
        AppPrefs.getInstance().setShowHiddenFile(check.isChecked());
    }
}

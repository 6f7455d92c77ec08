/*
 * Menu handler that opens SFLSettingActivity. FLAG_ACTIVITY_SINGLE_TOP reuses an instance already
 * at the top of the task rather than adding another, and returning true consumes the click.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class SettingsMenuItemListener implements MenuItem.OnMenuItemClickListener {
    final SFLNearDevSendActivity activity;

    SettingsMenuItemListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public boolean onMenuItemClick(MenuItem menuitem) {
        Intent intent = new Intent(activity, SFLSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        return true;
    }
}

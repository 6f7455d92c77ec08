package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.View;

/**
 * Buy-relay-data button of the settings screen: opens the product list.
 */
class PeanutLaunchListener implements View.OnClickListener {
    final SFLSettingActivity activity;

    PeanutLaunchListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SFLProductListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}

/*
 * Menu handler that opens SFLGuidanceActivity. FLAG_ACTIVITY_SINGLE_TOP reuses an instance already
 * at the top of the task instead of stacking another, and returning true consumes the click.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class GuidanceMenuItemListener implements MenuItem.OnMenuItemClickListener {
    final SFLNearDevSendActivity activity;

    GuidanceMenuItemListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public boolean onMenuItemClick(MenuItem menuitem) {
        Intent intent = new Intent(activity, SFLGuidanceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        return true;
    }
}

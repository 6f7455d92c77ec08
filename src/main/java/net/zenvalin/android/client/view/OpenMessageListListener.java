/*
 * Menu item listener that opens SFLRecvMsgListActivity from the explorer activity with
 * FLAG_ACTIVITY_SINGLE_TOP, reusing an instance already at the top of the task, and returns true
 * so the menu stops there.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

/** message open listener */
class OpenMessageListListener implements MenuItem.OnMenuItemClickListener {
    final SFLBaseExplorerActivity activity;

    OpenMessageListListener(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = new Intent(activity, SFLRecvMsgListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        return true;
    }
}

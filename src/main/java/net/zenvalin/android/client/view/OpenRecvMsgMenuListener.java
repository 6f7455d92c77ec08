/*
 * Menu click handler that opens SFLRecvMsgListActivity with FLAG_ACTIVITY_SINGLE_TOP, reusing the
 * top instance if present, and returns true so the menu treats the click as consumed.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class OpenRecvMsgMenuListener implements MenuItem.OnMenuItemClickListener {

    final SFLUserDevListActivity activity;

    OpenRecvMsgMenuListener(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        Intent intent = new Intent(activity, SFLRecvMsgListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        return true;
    }
}

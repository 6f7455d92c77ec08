/*
 * Menu callback that closes the item menu and starts SFLShareActivity with the current item's
 * name, an empty UPID and MOBILENETWORK set to y. SINGLE_TOP reuses an instance on top and request
 * code 1 tags the result. A missing activity is swallowed, and true is returned either way.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

/** open sharing activity */
class ShareMenuListener implements MenuItemCallback {
    final SFLLocalFSSearchResultActivity activity;

    ShareMenuListener(SFLLocalFSSearchResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuDialogItem reply) {
        this.activity.dismissItemMenu();

        Intent sendIntent = new Intent(this.activity, SFLShareActivity.class);
        sendIntent.putExtra("SHAREPATH",     this.activity.currentItem.getName());
        sendIntent.putExtra("UPID",          "");
        sendIntent.putExtra("MOBILENETWORK", "y");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        try {
            this.activity.startActivityForResult(sendIntent, 1);
        } catch (ActivityNotFoundException anf) {
        }

        return true;
    }

}

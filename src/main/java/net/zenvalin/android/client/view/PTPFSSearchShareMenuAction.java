/*
 * Context-menu action that closes the menu and opens SFLShareActivity for the selected result with
 * request code 1. It passes the item's name, the keyword text as UPID, and the remote
 * mobile-network preference encoded as "y" or "n". No version or membership checks run before the
 * screen starts.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

class PTPFSSearchShareMenuAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    PTPFSSearchShareMenuAction(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        activity.dismissContextMenu();

        Intent intent = new Intent(activity, SFLShareActivity.class);
        intent.putExtra("SHAREPATH", activity.currentItem.getName());
        intent.putExtra("UPID", activity.getKeywordText());
        intent.putExtra("MOBILENETWORK", (AppPrefs.getInstance().isRemoteUseMobileNetwork()) ? "y" : "n");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 1);

        return true;
    }
}

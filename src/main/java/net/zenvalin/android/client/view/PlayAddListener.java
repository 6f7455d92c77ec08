/*
 * Menu callback for the add-to-playlist choice. It closes the playlist dialog and, when the item's
 * tag is a PlayRequest, plays that request's items with PLAY_ADDLIST and then clears the request.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

class PlayAddListener implements MenuItemCallback {
    final SFLBaseExplorerActivity activity;
    
    PlayAddListener(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    @Override
    public boolean onSelected(MenuDialogItem item) {
        
        activity.dismissPlaylistDialog();
        
        boolean ret = false;
        Object tag = item.getTag();
        if (null != tag && tag instanceof PlayRequest) {
            PlayRequest playReq = (PlayRequest)tag;
            activity.playItems(playReq.items, playReq.addToQueue, PlayMode.PLAY_ADDLIST);
            // Drops the item list and resets addToQueue to true once the items have been handed to
            // playItems.
            playReq.setItems(null, true);
            ret = true;
        }
        return ret;
    }
}

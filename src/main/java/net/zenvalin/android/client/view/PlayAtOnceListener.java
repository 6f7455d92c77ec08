/*
 * Menu callback for the play choices. It closes the playlist dialog and, if the tag is a
 * PlayRequest, plays its items with PLAY_ATONCE for menu id 0 or PLAY_NEWLIST for any other id,
 * then clears the request.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

class PlayAtOnceListener implements MenuItemCallback {
    final SFLBaseExplorerActivity activity;
    
    PlayAtOnceListener(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    @Override
    public boolean onSelected(MenuDialogItem item) {
        
        activity.dismissPlaylistDialog();
        
        // Stays false, leaving the selection unhandled, when the tag is missing or is not a
        // PlayRequest; the dialog is closed either way.
        boolean ret = false;
        Object tag = item.getTag();
        if (null != tag && tag instanceof PlayRequest) {
            PlayRequest playReq = (PlayRequest)tag;
            if (item.getId() == 0) {
                activity.playItems(playReq.items, playReq.addToQueue, PlayMode.PLAY_ATONCE);
            } else {
                activity.playItems(playReq.items, playReq.addToQueue, PlayMode.PLAY_NEWLIST);
            }
            playReq.setItems(null, true);
            ret = true;
        }
        return ret;
    }
}

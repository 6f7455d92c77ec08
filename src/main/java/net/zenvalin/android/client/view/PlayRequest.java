/*
 * Mutable holder for a list of items to play and an addToQueue flag, which the play menu callbacks
 * read and then clear.
 */
package net.zenvalin.android.client.view;

import java.util.List;

class PlayRequest {
    final SFLBaseExplorerActivity activity;
    public List items;
    public boolean addToQueue;
    
    PlayRequest(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    public void setItems(List inputList, boolean isAddToQueue) {
        items = inputList;
        addToQueue = isAddToQueue;
    }
}

package net.zenvalin.android.client.view;

import java.util.List;

class ListUpdateTask implements Runnable {
    final BookmarkFetchThread owner;

    List items = null;

    protected ListUpdateTask(BookmarkFetchThread bookmarkFetchThread, List items) {
        this.owner = bookmarkFetchThread;
        this.items = items;
    }

    /**
     * Installs the new id list on the adapter. While expandFavoritesPending is set, the first group is
     * expanded 1.2 s later. The list is redrawn only when the activity is not paused.
     */
    public void run() {
        if (items != null) {
            owner.owner.favoriteIds = items;
            if ((owner.owner.favoriteIds != null) && (owner.owner.favoriteIds.size() > 0) && owner.owner.activity.expandFavoritesPending) {
                owner.owner.activity.uiHandler.postDelayed(new GroupExpandTask(this), 1200L);
            }

            if (!owner.owner.activity.isPaused()) owner.owner.notifyDataSetChanged();
        }
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:

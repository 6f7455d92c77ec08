package net.zenvalin.android.client.view;

class GroupExpandTask implements Runnable {
    final ListUpdateTask owner;

    GroupExpandTask(ListUpdateTask owner) {
        this.owner = owner;
    }

    /**
     * expandFavoritesPending is cleared only when expandGroup(0) reports a change. A skipped or failed
     * expand leaves it set.
     */
    public void run() {
        if (!owner.owner.owner.activity.isPaused() && !owner.owner.owner.expandableList.isGroupExpanded(0)) {
            if (owner.owner.owner.expandableList.expandGroup(0)) owner.owner.owner.activity.expandFavoritesPending = false;
        }
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:

/*
 * Runs on the UI thread after reload. Under the list lock it empties the old id list and replaces
 * it with the loaded one, then partially refreshes the sub-task panel if one exists.
 */
package net.zenvalin.android.client.view;

import java.util.List;

class TaskListUpdater implements Runnable {
    final TaskListModel owner;
    private final List list;

    TaskListUpdater(TaskListModel local,List loadedList) {
        owner = local;
        list = loadedList;
    }

    @Override
    public void run() {
        synchronized (owner.pendingIds) {
            owner.taskIdList.clear();
            owner.taskIdList = list;
        }
        if (null != owner.activity.subTaskPanel) owner.activity.subTaskPanel.refresh(false);
    }
}

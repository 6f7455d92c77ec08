/*
 * Requests the last 500 items of the list, starting at total - 500, and keeps firstVisiblePos
 * across reloadList by saving it before the call and restoring it afterwards.
 */
package net.zenvalin.android.client.view;

class ListReloadTask implements Runnable {

    final ListLoadTask parent;

    ListReloadTask(ListLoadTask parentTask) {
        parent = parentTask;
    }

    @Override
    public void run() {

        parent.activity.busy = false;

        int s = parent.total - 500;

        int f = parent.activity.firstVisiblePos;
        parent.activity.reloadList(s, 500);
        parent.activity.firstVisiblePos = f;
    }

}

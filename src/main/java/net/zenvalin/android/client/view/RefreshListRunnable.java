/*
 * Replaces the paste-file adapter's list with the given items on the UI thread, redraws it, and
 * then resumes the activity's refresh task. The listener's activity must be an
 * SFLBaseExplorerActivity, or the cast throws.
 */
package net.zenvalin.android.client.view;

import java.util.List;

class RefreshListRunnable implements Runnable
{
    @SuppressWarnings("unchecked")
    private final List items;
    final DeviceListThread adapterHolder;

    RefreshListRunnable(DeviceListThread holder, List list)
    {
        adapterHolder = holder;
        items = list;
    }

    @Override
    public void run()
    {
        ((SFLBaseExplorerActivity)adapterHolder.listener.activity).pasteFileAdapter.setList(items);
        ((SFLBaseExplorerActivity)adapterHolder.listener.activity).pasteFileAdapter.notifyDataSetChanged();

        adapterHolder.listener.activity.resumeRefreshTask();
    }
}

/*
 * When the progress dialog is cancelled, marks every work type's page load as done. Then, for each
 * foreground, user-list, refresh or adapter fetch still running, it sets a canceling message and
 * calls onPageLoadStart for that work type. Task slots and their locks are shared arrays on the
 * activity, indexed by WorkType code, and each task check is made while holding that type's lock.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

class CancelTasksDialogListener implements DialogInterface.OnCancelListener {

    final SFLUserDevListActivity activity;

    CancelTasksDialogListener(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        Resources res = activity.getResources();
        // Runs before the checks below, so only the work types found still busy get
        // onPageLoadStart called after being marked done.
        for (WorkType w : WorkType.values()) {
            activity.onPageLoadDone(w);
        }

        // if user cancels dialog, cancel tasks
        synchronized(activity.pageLocks[WorkType.FGWORK.getCode()]) {
            if (null != activity.pageTasks[WorkType.FGWORK.getCode()] && activity.pageTasks[WorkType.FGWORK.getCode()].isRunning()) {
                // When res is null only the message is skipped; onPageLoadStart still runs.
                if (null != res) {
                    activity.setRequestMessage(res.getString(R.string.canceling));
                }
                activity.onPageLoadStart(WorkType.FGWORK);
            }
        }
        synchronized (activity.pageLocks[WorkType.BGWORK_USERLIST.getCode()]) {
            if (null != activity.pageTasks[WorkType.BGWORK_USERLIST.getCode()] && activity.pageTasks[WorkType.BGWORK_USERLIST.getCode()].isRunning()) {
                if (null != res) {
                    activity.setRequestMessage(res.getString(R.string.canceling));
                }
                activity.onPageLoadStart(WorkType.BGWORK_USERLIST);
            }
        }
        // A pending refresh request takes precedence: when one exists, the adapter's group and
        // child fetches are not checked at all.
        if (null != activity.refreshHelper && activity.refreshHelper.hasPendingRequest()) {
            if (null != res) {
                activity.setRequestMessage(res.getString(R.string.canceling));
            }
            activity.onPageLoadStart(WorkType.FGWORK);
        } else if (null != activity.deviceListView) {
            // otherwise cancel any fetches the list adapter is still running
            UserDevListAdapter uListAdapter = (UserDevListAdapter) activity.deviceListView.getExpandableListAdapter();
            if (null != uListAdapter) {
                if (uListAdapter.isGroupLoading()) {
                    if (null != res) {
                        activity.setRequestMessage(res.getString(R.string.canceling));
                    }
                    activity.onPageLoadStart(WorkType.BGWORK_DEVLISTFETCH);
                }
                // Not an else-if: when both group and child are loading, both work types are
                // started and the message is set twice.
                if (uListAdapter.isChildLoading()) {
                    if (null != res) {
                        activity.setRequestMessage(res.getString(R.string.canceling));
                    }
                    activity.onPageLoadStart(WorkType.BGWORK_BOOKMARKFETCH);
                }
            }

        }
    }
}

package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

/**
 * cancel listener, marks the list activity as cancelled and shows a canceling message while it is still fetching
 */
class ContentListCancelListener implements DialogInterface.OnCancelListener {

    ContentListCancelListener(SFLBaseContentListActivity activityP) {
        activity = activityP;
    }


    @Override
    public void onCancel(DialogInterface dialogInterface) {
        final Resources res = activity.getResources();

        // Set before anything else, so the flag is raised even when no fetch is running.
        activity.pendingRefresh = true;

        activity.dismissRequestDialog();

        if (activity.hasActiveOperation() && activity.fetching) {
            // set the waiting dialog
            if (!activity.loadingMore) {
                activity.loadingMore = true;
                activity.showRequestDialog(-1L);

                activity.setRequestMessage(res.getString(R.string.canceling));
            }
        }
    }

    final SFLBaseContentListActivity activity;

}

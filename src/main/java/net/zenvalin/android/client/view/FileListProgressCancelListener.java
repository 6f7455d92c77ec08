package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

/**
 * Same as FileListRequestCancelListener, except that it closes the progress dialog rather than the request
 * dialog and shows the request dialog before setting its text.
 */
class FileListProgressCancelListener implements DialogInterface.OnCancelListener {
    final SFLBaseFileListActivity activity;
    
    FileListProgressCancelListener(SFLBaseFileListActivity activity) 
    {
        this.activity = activity;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        Resources res = activity.getResources();
        activity.loading = true;
        activity.dismissProgressDialog();
        if (activity.hasActiveOperation() && activity.fetching
                && !activity.canceled) {
            activity.canceled = true;
            activity.showRequestDialog(-1L);
            activity.setRequestMessage(res.getString(R.string.canceling));
        }
    }
}

/*
 * Handles the request dialog being canceled. It dismisses the dialog, and if a fetch is still
 * active and not yet canceled, it marks the fetch canceled and reopens the dialog with a canceling
 * message.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

class FileListRequestCancelListener implements DialogInterface.OnCancelListener {

	final SFLBaseFileListActivity activity;
	
	FileListRequestCancelListener(SFLBaseFileListActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		
        Resources res = activity.getResources();
        activity.loading = true;
        activity.dismissRequestDialog();
        if (activity.hasActiveOperation() && activity.fetching
                && !activity.canceled) {
            // The canceled flag is set first so that a second cancel fails the check above and
            // does nothing more.
            activity.canceled = true;
            activity.setRequestMessage(res.getString(R.string.canceling));
            activity.showRequestDialog(-1L);
        }
    }
}

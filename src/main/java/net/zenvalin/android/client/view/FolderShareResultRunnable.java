/*
 * Runs on the activity's handler once a folder share add or remove has finished, and turns the
 * result code into changes in the user interface. On success it dismisses both dialogs, clears the
 * list after a removal and restarts loading of the share list. On failure it shows a toast for a
 * cancellation and an alert for any other code. It reads and writes the activity's transferring,
 * resultOk and shareAdapter state directly, which is why the worker thread posts it to the handler
 * instead of running it.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;
import android.content.res.Resources;
import android.widget.Toast;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

/** Handles the result of FolderShareTask */
class FolderShareResultRunnable implements Runnable
{
	final SFLShareActivity activity;
    private boolean removing = false;
    private ResultCode result = ResultCode.MRET_SUCCESS;
    Dialog progressDialog = null;

    FolderShareResultRunnable(SFLShareActivity act, boolean removing, ResultCode res, Dialog progressDialog)
    {
    	this.activity = act;
        this.removing = false;
        this.result = ResultCode.MRET_SUCCESS;
        this.progressDialog = null;

        this.result = res;
        this.removing = removing;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run()
    {
        if (ResultCode.MRET_SUCCESS == this.result)
        {
        	activity.dismissRequestDialog();
            if (null != progressDialog) progressDialog.dismiss();
            if (removing)
            {
                // After a successful removal, resultOk is set and the adapter is emptied before
                // the count check below reads it.
                activity.resultOk = true;
                activity.shareAdapter.clearItems();
            }
            activity.transferring = false;
            // The reload asks for index 0 with 50 when the list is empty. Otherwise it asks for
            // the adapter's first index and loaded count, so the view fetches the window it
            // already showed again.
            if (activity.shareAdapter.getCount() == 0) activity.startTransfer(0, 50);
            else activity.startTransfer(activity.shareAdapter.getFirstIndex(), activity.shareAdapter.getLoadedCount());
        }
        else
        {
        	activity.dismissRequestDialog();
        	activity.transferring = false;
            // A cancellation only shows a toast. Every other failure shows a blocking alert with a
            // failure title.
            if (ResultCode.MRET_ERR_CANCELED == this.result)
            {
            	Resources res = activity.getResources();
                Toast.makeText(activity,
                		res.getString(removing ? R.string.rmshare_cancel_msg : R.string.addshare_cancel_msg), Toast.LENGTH_LONG).show();
            }
            else if (ResultCode.MRET_ERR_PEER_NOT_FOUND == this.result)
            {
            	Resources res = activity.getResources();
            	activity.showAlert(res.getString(R.string.status_fail),
                		res.getString(R.string.device_notconnected_msg),
                		0, true);
            }
            else
            {
            	Resources res = activity.getResources();
            	activity.showAlert(res.getString(R.string.status_fail),
                		res.getString(removing ? R.string.rmshare_fail_msg : R.string.addshare_fail_msg),
                		0, true);
            }
        }
    }
}

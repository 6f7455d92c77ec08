/*
 * Applies the result of a share-list fetch on the activity. A success fills one page of the share
 * adapter and shows or hides the help text, and a failure is reported by toast or alert. In both
 * cases the request dialog closes and the transferring flag clears.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class ShareResultRunnable implements Runnable
{
    final SFLShareActivity activity;
    private int start;
    private int count;
    private int resultCode;
    private ResultCode result;
    private List items;

    ShareResultRunnable(SFLShareActivity activity, ResultCode result, int start, int count, int code, List items)
    {
        this.activity = activity;
        this.start = 0;
        this.count = 0;
        this.resultCode = 0;
        this.result = ResultCode.MRET_SUCCESS;
        this.items = null;
        this.result = result;
        this.start = start;
        this.count = count;
        this.resultCode = code;
        this.items = items;
    }

    @Override
    public void run()
    {
        boolean succeeded = ResultCode.MRET_SUCCESS == this.result;

        TextView helpText;
        if (succeeded)
        {
            helpText = (TextView)this.activity.findViewById(R.id.sflshare_helptext);
            // The help text is shown when resultCode is zero or below: 0 gives VISIBLE and 3 gives
            // GONE. The same value also becomes the activity's result and setPage's third
            // argument.
            if (this.resultCode <= 0)
                helpText.setVisibility(View.VISIBLE);
            else
                helpText.setVisibility(View.GONE);

            this.activity.setResult(this.resultCode);
            this.activity.shareAdapter.setPage(this.start, this.count, this.resultCode, this.items, true);
        }
        else
        {
            Resources resources;

            // A cancel gets only a toast, peer-not-found gets its own alert, and every other
            // failure gets the generic fetch-failed alert.
            if (ResultCode.MRET_ERR_CANCELED == result)
            {
                resources = this.activity.getResources();
                Toast.makeText(activity, resources.getString(R.string.fetchsharelist_cancel_msg), Toast.LENGTH_LONG).show();
            }
            else if (ResultCode.MRET_ERR_PEER_NOT_FOUND == this.result)
            {
                resources = this.activity.getResources();
                activity.showAlert(resources.getString(R.string.status_fail), resources.getString(R.string.device_notconnected_msg), 0, true);
            }
            else
            {
                resources = this.activity.getResources();
                activity.showAlert(resources.getString(R.string.status_fail), resources.getString(R.string.fetchsharelist_fail_msg), 0, true);
            }
        }

        // Clearing transferring here means a later dialog cancel in ShareCancelListener no longer
        // shows the dialog again for this request.
        this.items = null;
        this.activity.dismissRequestDialog();
        this.activity.transferring = false;
    }
}

/*
 * Runs when the goto listing started by TaskActionClickListener completes. It closes the request
 * dialog and reads the network monitor's result, then finishes the activity on success or shows a
 * failure notice.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.response.BaseResponse;

class GotoCompletionTask implements Runnable {

    final TaskActionClickListener owner;
    
    GotoCompletionTask(TaskActionClickListener owner) 
    {
        this.owner = owner;
    }
    
    @Override
    public void run(){
        
        owner.activity.dismissRequestDialog();
        BaseResponse response = ((SFLBaseExplorerActivity)owner.activity)
                .networkMonitor.getResult();
        // Any code that ResultCode does not map to success counts as a failure, and the activity
        // stays open so the user can read the notice.
        if (ResultCode.MRET_SUCCESS != ResultCode.fromCode(response.getResCode()))
        {
            new AlertDialog.Builder(owner.activity)
                            .setTitle(R.string.notify)
                            .setMessage(Html.fromHtml(owner.activity.getResources().getString(R.string.goto_fail_msg)))
                            .setPositiveButton(R.string.ok, null).show();
        } else {
            owner.activity.finish();
        }
    }
}

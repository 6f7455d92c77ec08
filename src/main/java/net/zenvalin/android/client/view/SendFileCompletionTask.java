/*
 * Runs on the activity's handler after a SendFileThread finishes: it dismisses the request dialog,
 * then on success refreshes the task status list, and otherwise shows a failure alert whose
 * message depends on whether the thread was stopping or resuming the send.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import app.archive.ResultCode;
import net.zenvalin.store.ResultHolder;

class SendFileCompletionTask implements Runnable {
    final SendFileThread sender;

    private final ResultHolder result;

    SendFileCompletionTask(SendFileThread sendFileThread, ResultHolder result) {
        this.sender = sendFileThread;
        this.result = result;
    }

    @Override
    public void run() {
        ((SFLBaseExplorerActivity)sender.activity).dismissRequestDialog();

        if (ResultCode.MRET_SUCCESS == result.result) {
            if (((SFLBaseExplorerActivity)sender.activity).taskStatusAdapter != null) {
                ((SFLBaseExplorerActivity)sender.activity).taskStatusAdapter.notifyDataSetChanged();
            }
        } else {
            Resources res = sender.activity.getResources();
            // stopping true selects the stop-failure text, false the resume-failure text.
            String error = res.getString(sender.stopping ? R.string.stopsendfile_fail_msg : R.string.resumesendfile_fail_msg);
            sender.activity.showAlert(res.getString(R.string.fail), error, 1000, true);
        }
    }

}

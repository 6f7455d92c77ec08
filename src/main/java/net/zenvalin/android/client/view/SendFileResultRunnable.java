package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.ResultHolder;

/**
 * Updates history screen after a stop or resume sending request.
 */
class SendFileResultRunnable implements Runnable {
    final SubJobSendFileThread thread;
    private final ResultHolder result;

    /**
     * Creates instance of SendFileResultRunnable.
     * @param thread thread that sent the request.
     * @param result result of the request.
     */
    SendFileResultRunnable(SubJobSendFileThread thread, ResultHolder result){
        this.thread = thread;
        this.result = result;
    }
    @Override
    public void run() {
        // The dialog and busy flag are cleared on both outcomes, so the screen accepts the next
        // request.
        thread.activity.dismissRequestDialog();
        thread.activity.isTaskRunning = false;

        if( ResultCode.MRET_SUCCESS == result.result ){
            //refresh adapter
            if( null != thread.activity.historyAdapter )
                thread.activity.historyAdapter.notifyDataSetChanged();
        }else{
            Resources resources = thread.activity.getResources();
            // The message names the action that failed: stop when isSendingPaused was true, resume
            // otherwise.
            String errMsg = resources.getString((thread.isSendingPaused) ? R.string.stopsendfile_fail_msg : R.string.resumesendfile_fail_msg);
            thread.activity.showAlert(resources.getString(R.string.fail), errMsg, 0, true);
        }
    }
}

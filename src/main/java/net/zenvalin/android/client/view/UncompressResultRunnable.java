/*
 * Runs on the list handler after UncompressThread finishes. It reads the final status that
 * extraction left in the activity's downloadTask and reports cancel or failure, naming the
 * archive. It then reloads the current folder.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class UncompressResultRunnable implements Runnable {
    final UncompressThread thread;
    private final String archiveName;

    UncompressResultRunnable(UncompressThread uncompressThread, String archive) {
        thread = uncompressThread;
        archiveName = archive;
    }

    @Override
    public void run() {
        ResultCode ret = thread.activity.downloadTask.getStatus();
        thread.activity.dismissRequestDialog();

        if(ResultCode.MRET_ERR_CANCELED == ret) {
            // uncompress operation canceled
            Resources resource = thread.activity.getResources();
            String title = resource.getString(R.string.notify);
            String message = resource.getString(R.string.uncompresscancel_msg_f, archiveName);
            thread.activity.showAlert(title, message, 0, true);

        } else if(ResultCode.MRET_SUCCESS != ret) {
            // uncompress operation failed
            Resources resource = thread.activity.getResources();
            String title = resource.getString(R.string.uncompressfail);
            String message = resource.getString(R.string.uncompressfail_msg_f, archiveName);
            thread.activity.showAlert(title, message, 0, true);
        }

        thread.activity.dismissRequestDialog();

        // refresh the file list
        thread.activity.onMessageReceived(thread.activity.getBasePath(), thread.activity.getCurrentQuery().getPath());
    }
}

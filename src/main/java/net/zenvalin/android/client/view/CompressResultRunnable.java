/*
 * Reports the end of a compress job on the list handler's thread. It reads the final status from
 * the activity's downloadTask and closes the request dialog. It shows an alert for cancel or
 * failure, then always reloads the current folder listing.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import java.io.File;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class CompressResultRunnable implements Runnable {
    final CompressThread owner;
    private final File file;

    CompressResultRunnable(CompressThread fileTransferThread, File file) {
        owner = fileTransferThread;
        this.file = file;
    }

    @Override
    public void run() {
        ResultCode ret = owner.activity.downloadTask.getStatus();
        owner.activity.dismissRequestDialog();

        // On cancel, or on any other code that is not MRET_SUCCESS, the partly written archive at
        // file is deleted. On MRET_SUCCESS no alert is shown and the file is kept.
        if(ResultCode.MRET_ERR_CANCELED == ret) {
            // Compress operation canceled
            Resources resource = owner.activity.getResources();
            String title = resource.getString(R.string.notify);
            String message = resource.getString(R.string.compresscancel_msg_f, file.getName());
            owner.activity.showAlert(title, message, 0, true);

            try { // Remove incomplete compressed file
                // The boolean from delete and any exception it throws are ignored, so the list
                // reload below still runs.
                file.delete();
            } catch (Exception e) {}

        } else if(ResultCode.MRET_SUCCESS != ret) {
            // compress operation failed
            Resources resource = owner.activity.getResources();
            String title = resource.getString(R.string.compressfail);
            String message = resource.getString(R.string.compressfail_msg_f, file.getName());

            try { // Remove incomplete compressed file
                file.delete();
            } catch (Exception e) {}

            owner.activity.showAlert(title, message, 0, true);
        }

        // refresh the file list
        owner.activity.onMessageReceived(owner.activity.getBasePath(), owner.activity.getCurrentQuery().getPath());
    }
}

/*
 * Shows the outcome of a failed or cancelled transfer as a notification plus an alert dialog. The
 * title is transfercancel for MRET_ERR_CANCELED and transferfail for any other code. Nothing is
 * shown when the host has no context. The dialog gets a retry button, handled by
 * RetryClickListener, only when the task's pathList is null.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class ErrorDialogRunnable
        implements Runnable {
    final TransferTask owner;
    private final ResultCode result;
    private final String srcName;
    private final String dstName;

    ErrorDialogRunnable(TransferTask task, ResultCode result, String srcName, String dstName) {
        owner = task;
        this.result = result;
        this.srcName = srcName;
        this.dstName = dstName;
    }

    @Override
    public void run() {
        // Without a context no resources or dialog can be created, so the error is not shown.
        if (null != owner.getHost().getContext()) {
            String message = owner.errorMessage(result, srcName, dstName);
            // For example, MRET_ERR_CANCELED gives transfercancel and every other code gives
            // transferfail; the dialog title below makes the same choice with the test written the
            // other way round.
            int i = ResultCode.MRET_ERR_CANCELED == result ? R.string.transfercancel : R.string.transferfail;
            String title = owner.getHost().getContext().getResources().getString(i);
            owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), title, message, true);
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.getHost().getContext()).setTitle(ResultCode.MRET_ERR_CANCELED != result ? R.string.transferfail : R.string.transfercancel).setMessage(message).setPositiveButton(R.string.ok, null);
            if (null == owner.pathList) {
                builder.setNeutralButton(R.string.retry, new RetryClickListener(this));
            }
            builder.show();
        }
    }
}

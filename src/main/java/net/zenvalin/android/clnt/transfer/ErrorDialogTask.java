/*
 * Reports a failed or cancelled transfer using the host's context. It builds one error text from
 * the result code and the holder's text, then posts a notification and shows an alert with that
 * same text. The title is the cancel string when result is MRET_ERR_CANCELED and the fail string
 * otherwise. Pressing retry hands control to ErrorDialogRetryListener.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.StringHolder;

class ErrorDialogTask implements Runnable {
    final SendNearFileWork owner;
    private final ResultCode result;
    private final StringHolder info;

    ErrorDialogTask(SendNearFileWork work, ResultCode resultCode, StringHolder holder) {
        owner = work;
        result = resultCode;
        info = holder;
    }

    @Override
    public void run() {
        // Without a context neither the notification nor the dialog can be built, so the task
        // returns before touching either.
        if (owner.getHost().getContext() == null) {
            return;
        }
        // info.text is passed for both text arguments of getErrorMessage.
        String errMsg = owner.getErrorMessage(result, info.text, info.text);
        owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(ResultCode.MRET_ERR_CANCELED == result ? R.string.transfercancel : R.string.transferfail), errMsg, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getHost().getContext()).setTitle(ResultCode.MRET_ERR_CANCELED == result ? R.string.transfercancel : R.string.transferfail).setMessage(errMsg).setPositiveButton(R.string.ok, null);
        // Retry is only offered while the transfer has not been cancelled.
        if (owner.listener == null || !owner.listener.isCancelled()) {
            builder.setNeutralButton(R.string.retry, new ErrorDialogRetryListener(this));
        }
        builder.show();
    }
}

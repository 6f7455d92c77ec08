/*
 * Runnable that reports a failed or cancelled transfer. It builds the message from the error and
 * two detail strings, posts a notification, and shows a dialog. The dialog is titled as a cancel
 * for MRET_ERR_CANCELED and as a failure otherwise. Unless the job's callback reports
 * cancellation, the dialog also gets a Retry button handled by FailNotifierRetryListener, which
 * reaches the job through this object's owner.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class TransferFailNotifier implements Runnable {

    final TransferJob owner;
    private final ResultCode error;
    private final String primaryDetail;
    private final String secondaryDetail;

    TransferFailNotifier(TransferJob owner, ResultCode error, String primaryDetail, String secondaryDetail) {
        this.owner = owner;
        this.error = error;
        this.primaryDetail = primaryDetail;
        this.secondaryDetail = secondaryDetail;
    }

    @Override public void run() {
        // Without a host context, neither the notification nor the dialog is shown.
        if (owner.getHost().getContext() == null) { return; }
        String msg = owner.getErrorMessage(error, primaryDetail, secondaryDetail);
        owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(),
                owner.getHost().getContext().getResources().getString(
                        (ResultCode.MRET_ERR_CANCELED == error) ?
                                R.string.transfercancel : R.string.transferfail
                ),
                msg, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getHost().getContext())
                .setTitle((ResultCode.MRET_ERR_CANCELED != error) ?
                                R.string.transferfail : R.string.transfercancel
                )
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
        ;

        // Retry is offered only when the transfer was not cancelled
        if (owner.callback == null || !owner.callback.isCancelled()) {
            // A null callback also counts as not cancelled, so Retry is offered in that case too.
            builder.setNeutralButton(R.string.retry, new FailNotifierRetryListener(this));
        }
        builder.show();
    }
}

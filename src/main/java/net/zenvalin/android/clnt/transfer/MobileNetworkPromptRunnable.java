/*
 * Asks whether to use the mobile network. With a host context, it posts a notification and shows a
 * non-cancelable alert whose ok button goes to ConfirmListener and whose cancel button goes to
 * CancelListener. Without a context, it does nothing.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.text.Html;

import net.zenvalin.android.clnt.R;

class MobileNetworkPromptRunnable
        implements Runnable {
    final TransferTask owner;

    MobileNetworkPromptRunnable(TransferTask task) {
        owner = task;
    }

    @Override
    public void run() {
        if (null != owner.getHost().getContext()) {
            String message = owner.getHost().getContext().getResources().getString(R.string.usemobilenetwork_confirm_msg);
            owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.notify), message  , true);
            // setCancelable(false) leaves the two buttons as the way to close the alert. The
            // message is parsed with Html.fromHtml for the dialog, while the notification gets the
            // raw string.
            new AlertDialog.Builder(owner.getHost().getContext()).setTitle(R.string.notify).setMessage(Html.fromHtml(message )).setCancelable(false).setPositiveButton(R.string.ok, new ConfirmListener(owner)).setNegativeButton(R.string.cancel, new CancelListener(owner)).show();
        }
    }
}

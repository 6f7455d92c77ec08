/*
 * Shows a plain transfer-failed alert when the host has a Context; otherwise it does nothing.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class TransferFailAlertRunnable implements Runnable {
    final ExtractTaskAction host;

    TransferFailAlertRunnable(ExtractTaskAction host) {
        this.host = host;
    }

    @Override
    public void run() {
        // Without a Context there is nothing to attach an alert to, so the failure stays silent.
        if (this.host.getHost().getContext() != null) {
            new AlertDialog.Builder(this.host.getHost().getContext()).setTitle(R.string.transferfail).setMessage(R.string.transferfail_msg).show();
        }
    }
}

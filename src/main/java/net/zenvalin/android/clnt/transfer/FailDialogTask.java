/*
 * Reports a transfer failure: formats the transferfail_msg_f text with failReason, posts a
 * notification with that text, and shows an alert that has only an OK button.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class FailDialogTask implements Runnable {
    final SendNearFileWork owner;
    /**
     * Starts as the work's dirPath read at construction; it is non-final and read only in run(),
     * so a later assignment changes the message.
     */
    String failReason;

    FailDialogTask(SendNearFileWork work) {
        owner = work;
        failReason = work.dirPath;
    }

    @Override
    public void run() {
        // With no context there is nothing to show, so neither notification nor dialog is
        // produced.
        if (owner.getHost().getContext() == null) {
            return;
        }
        String errMsg = owner.getHost().getContext().getResources().getString(R.string.transferfail_msg_f, failReason);
        owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.transferfail), errMsg, true);
        new AlertDialog.Builder(owner.getHost().getContext()).setTitle(R.string.transferfail).setMessage(errMsg).setPositiveButton(R.string.ok, null).show();
    }
}

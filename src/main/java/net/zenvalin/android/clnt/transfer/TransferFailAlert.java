/*
 * Shows a fixed transfer-failed alert with only an OK button. Unlike the other failure dialogs
 * here, it posts no notification and offers no retry.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * @brief Alert user that the transfer failed
 */
class TransferFailAlert implements Runnable {
    final ExtractTaskAction owner;

    TransferFailAlert(ExtractTaskAction extractTaskAction) {
        owner = extractTaskAction;
    }

    @Override
    public void run() {
        if (null != owner.getHost().getContext()) {

            AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
                    .setTitle(R.string.transferfail)
                    .setMessage(R.string.transferfail_msg)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}

/*
 * Dialog button handler with an empty body, for buttons whose click needs nothing beyond the
 * dialog's own behavior.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    final SFLNearDevSendActivity activity;

    NoOpDialogClickListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

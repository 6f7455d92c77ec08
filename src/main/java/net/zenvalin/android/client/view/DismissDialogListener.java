package net.zenvalin.android.client.view;

import android.content.DialogInterface;

/**
 * Cancel button of the language dialog: closes the dialog and changes nothing.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    final SFLSettingActivity activity;

    DismissDialogListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

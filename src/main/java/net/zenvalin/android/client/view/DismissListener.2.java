package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
    final SFLBaseActivity activity;

    DismissListener(SFLBaseActivity activity) {
        this.activity = activity;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        // Every dismissal reports the current permissionPending value.
        activity.onFetchStateChanged(activity.permissionPending);
    }
}

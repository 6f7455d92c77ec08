package net.zenvalin.android.client.view;

import android.content.DialogInterface;

/**
 * Dismiss listener of the storage-tree permission dialog: reports to the activity whether the
 * tree picker was launched.
 */
class PermissionDismissListener implements DialogInterface.OnDismissListener {
    final SFLBaseActivity activity;

    PermissionDismissListener(SFLBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Every dismissal reports the current permissionPending value.
        activity.onToggle(activity.permissionPending);
    }
}

/*
 * Dialog click handler that turns on mobile-network use in AppPrefs and then restarts the owning
 * folder transfer.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.AppPrefs;

class CancelConfirmListener
        implements android.content.DialogInterface.OnClickListener {
    final FolderTransferTask owner;
    boolean confirmed = false;

    CancelConfirmListener(FolderTransferTask folderTask) {
        owner = folderTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag turns every click after the first into a no-op, so the preference write and
        // restart happen at most once per listener.
        if (confirmed) {
            return;
        }
        confirmed = true ;
        AppPrefs.getInstance().setUseMobileNetwork(true);
        owner.restart();
    }
}

/*
 * Lets commands poll a transfer for cancellation. isCancelled3 reads the task's short flag from
 * DownloadManager, and clearCancel does nothing.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.clnt.command.CancelCallback;

class TransferStateCheck implements CancelCallback {

    final FolderTransferTask transfer;

    TransferStateCheck(FolderTransferTask transfer) {
        this.transfer = transfer;
    }

    @Override
    public boolean isCancelled3() {
        // Task ids of 0 or below are never reported as cancelled.
        return transfer.taskId > 0 ? DownloadManager.getInstance().isShortFlagSet((short)transfer.taskId) : false;
    }

    @Override
    public void clearCancel() {

    }
}

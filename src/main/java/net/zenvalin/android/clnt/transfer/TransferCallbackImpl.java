/*
 * Cancel callback that reads the stored cancel flag for the owner's record: the long record when
 * subTaskId is positive, otherwise the short record when taskId is positive.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.client.common.DownloadManager;

class TransferCallbackImpl
        implements CancelCallback {
    final TransferTask owner;

    TransferCallbackImpl(TransferTask task) {
        owner = task;
    }

    @Override
    public void clearCancel() {
    }

    @Override
    public boolean isCancelled3() {
        // If both ids are zero or negative, nothing is checked and false is returned.
        boolean cancelled = false;
        if (owner.subTaskId > 0) {
            cancelled = DownloadManager.getInstance().isLongFlagSet(owner.taskId, owner.subTaskId);
        } else if (owner.taskId > 0) {
            cancelled = DownloadManager.getInstance().isShortFlagSet((short) owner.taskId);
        }
        return cancelled;
    }
}

/*
 * Shows the file-exists dialog for the remote file and routes each button to its own listener on
 * the host. Without a Context it answers for the user instead: a PENDING record becomes
 * ERR_EXIST_ALREADY, and the thread waiting on waitLock is released. With a Context, the waiter is
 * released only by the button listeners or the dismiss listener.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.store.WaitSendInfo;

class FileExistsDialogRunnable implements Runnable {
    final ExtractTaskAction host;

    FileExistsDialogRunnable(ExtractTaskAction host, boolean overwrite) {
        this.host = host;
        this.overwrite = overwrite;
    }

    @Override
    public void run() {
        // No Context means no UI, so the conflict is recorded as a failure rather than asked
        // about.
        if (this.host.getHost().getContext() == null) {
            WaitSendInfo sendInfo = DownloadManager.getInstance().newRecord();
            synchronized (this.host.storeLock) {
                // The record is only rewritten if it loads successfully and is still PENDING; any
                // other stored result stays.
                if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) this.host.taskId, sendInfo) && ResultCode.MRET_PENDING == sendInfo.getLastResult()) {
                    sendInfo.setLastResult(ResultCode.MRET_ERR_EXIST_ALREADY);
                    DownloadManager.getInstance().saveRecord(sendInfo);
                }
            }
            // waitFlag is cleared before notify so the waiter's loop ends instead of waiting
            // again.
            synchronized (this.host.waitLock) {
                ExtractTaskAction extractTaskAction = this.host;
                extractTaskAction.waitFlag = false;
                extractTaskAction.waitLock.notify();
            }
            return;
        }
        FileCollisionDialog checkExisDialog = new FileCollisionDialog(this.host.getHost().getContext());
        // The host keeps this reference so the directory dialog's "all the same" choice can click
        // this dialog too; existsDismissListener clears it.
        this.host.existsDialog = checkExisDialog;
        ExtractTaskAction extractTaskAction2 = this.host;
        extractTaskAction2.showNotification(extractTaskAction2.getHost().getContext(), this.host.getHost().getContext(), this.host.getHost().getContext().getResources().getString(R.string.zenvalin_noti_dir_exist), this.host.remoteFileName, this.overwrite);
        checkExisDialog.setTitleResId(R.string.notify).setMessage(this.host.getHost().getContext().getResources().getString(R.string.fileexistalready_msg_f, new Object[]{this.host.remoteFileName}));
        // The dialog is not cancelable. Overwrite goes to AcceptTransferListener, rename to
        // RetryTransferListener, and the skip button, labelled cancel, goes to
        // ExistCancelClickListener.
        checkExisDialog.setCancelableOption(false).setDismissCallback(this.host.existsDismissListener).setOverwriteListener(new AcceptTransferListener(this.host)).setRenameListener(new RetryTransferListener(this.host)).setSkipText(R.string.cancel).setSkipListener(new ExistCancelClickListener(this)).show();
    }

    private final boolean overwrite;
}

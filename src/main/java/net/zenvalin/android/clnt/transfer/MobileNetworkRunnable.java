/*
 * Handles a remote device that is on a mobile network. With no host context, it records
 * MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK on the stored entry if that entry is still pending, and
 * for a path list it releases the worker blocked on monitor. With a context, it clears resumable,
 * posts a notification and shows a CommonInputDialog with its input hidden. Both of that dialog's
 * buttons set resumable and wake the worker, and they differ only in pausedFlag.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.client.common.CommonInputDialog;
import net.zenvalin.android.client.common.DownloadManager;
import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

class MobileNetworkRunnable
        implements Runnable {
    final TransferTask owner;
    private final boolean showRetry;

    MobileNetworkRunnable(TransferTask task, boolean showRetry) {
        owner = task;
        this.showRetry = showRetry;
    }

    @Override
    public void run() {
        if (null == owner.getHost().getContext()) {
            MessageInfo info;
            // A positive subTaskId selects the MessageInfo under taskId and subTaskId; otherwise
            // the short WaitSendInfo record for taskId is used.
            if (owner.subTaskId > 0) {
                info = DownloadManager.getInstance().newInfo();
                // Only an entry still pending is changed, so a result already recorded is not
                // replaced.
                if ((ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadInfo(owner.taskId, owner.subTaskId, info)) && (ResultCode.MRET_PENDING == info.getStatus())) {
                    info.setStatus(ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK);
                    DownloadManager.getInstance().saveInfo((short) owner.taskId, info , false );
                }
            } else {
                WaitSendInfo waitSendInfo = DownloadManager.getInstance().newRecord();
                if ((ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) owner.taskId, waitSendInfo)) && (ResultCode.MRET_PENDING == waitSendInfo.getLastResult())) {
                    waitSendInfo.setLastResult(ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK);
                    DownloadManager.getInstance().saveRecord(waitSendInfo);
                }
                // For a path list, the current entry is dropped and taskId zeroed. The worker is
                // then released inside the monitor lock, since no dialog will answer it.
                if (null != owner.pathList) {
                    owner.sourceFilePath = "";
                    owner.taskId = 0;
                    synchronized (owner.monitor) {
                        owner.pendingWait = false ;
                        owner.monitor.notify();
                    }
                }
            }
        } else {
            // resumable stays false unless one of the button handlers sets it back to true before
            // the dialog closes.
            owner.resumable = false ;
            CommonInputDialog dialog = new CommonInputDialog(owner.getHost().getContext());
            owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_remote_device_on_mobilenetwork), owner.destFilePath, showRetry);
            dialog.setTitle(R.string.notify);
            dialog.setMessage(owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_remote_device_on_mobilenetwork));
            // The dialog is cancelable, so it can close without either button; in that case only
            // the dismiss listener runs, and this code does not wake the worker.
            dialog.setInputHidden(true )
                    .setCancelable(true );
            // The task's own dismissListener is attached, so a dismissal reports according to the
            // resumable value at that time.
            dialog.setOnDismissListener(owner.dismissListener);
            dialog.setLeftText(owner.getHost().getContext().getResources().getString(R.string.ok));
            dialog.setLeftListener(new MobileContinueClickListener(this, dialog));
            dialog.setRightText(owner.getHost().getContext().getResources().getString(R.string.cancel));
            dialog.setRightListener(new MobileCancelClickListener(this, dialog));
            dialog.show();
        }
    }
}

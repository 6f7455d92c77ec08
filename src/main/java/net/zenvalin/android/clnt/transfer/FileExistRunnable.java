/*
 * Reacts to a destination file that already exists. It first decides whether source and
 * destination are the same file, from the constructor flag or from matching addresses and paths.
 * With no UI context, it records MRET_ERR_EXIST_ALREADY on the stored entry if that entry is still
 * pending, and for a path list it releases the worker. Otherwise it posts a notification and shows
 * a FileCollisionDialog whose buttons are wired to OverwriteListener, SkipListener and
 * FileExistClickListener.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

class FileExistRunnable
        implements Runnable {
    final TransferTask owner;
    private final boolean sameFile;
    private final boolean showCancel;

    FileExistRunnable(TransferTask task, boolean sameFile, boolean showCancel) {
        owner = task;
        this.sameFile = sameFile;
        this.showCancel = showCancel;
    }

    @Override
    public void run() {
        boolean identical = sameFile;
        // Identity needs both addresses and both paths to be non-null and equal; for example, the
        // same address with different paths stays not identical.
        if (!identical) {
            if (null != owner.sourceAddress && null != owner.destAddress) {
                if (owner.sourceAddress.equals(owner.destAddress)) {
                    if (null != owner.sourceFilePath && null != owner.destFilePath && owner.sourceFilePath.equals(owner.destFilePath)) {
                        identical = true ;
                    }
                }
            }
        }
        // The progress listener gets the result before either branch runs, including the branch
        // that shows no dialog.
        owner.progressListener.setStateFlag(identical );
        if (null == owner.getHost().getContext()) {
            MessageInfo info;
            // A positive subTaskId means the entry is the MessageInfo under taskId and subTaskId;
            // otherwise the short WaitSendInfo record for taskId is used.
            if (owner.subTaskId > 0) {
                info = DownloadManager.getInstance().newInfo();
                if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadInfo(owner.taskId, owner.subTaskId, info )) {
                    // Only a pending status is replaced, so a result already recorded is kept.
                    if (ResultCode.MRET_PENDING == info.getStatus()) {
                        info.setStatus(ResultCode.MRET_ERR_EXIST_ALREADY);
                        DownloadManager.getInstance().saveInfo((short) owner.taskId, info, false);
                    }
                }
            } else {
                WaitSendInfo record;
                if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) owner.taskId, record = DownloadManager.getInstance().newRecord())) {
                    if (ResultCode.MRET_PENDING == record.getLastResult()) {
                        record.setLastResult(ResultCode.MRET_ERR_EXIST_ALREADY);
                        DownloadManager.getInstance().saveRecord(record);
                    }
                }
                // With no dialog to answer, a path list drops the current entry and releases the
                // worker waiting on monitor; pendingWait is cleared inside the lock before notify.
                if (null != owner.pathList) {
                    owner.sourceFilePath = "";
                    owner.taskId = 0 ;
                    synchronized (owner.monitor) {
                        owner.pendingWait = false ;
                        owner.monitor.notify();
                    }
                }
            }
        } else {
            FileCollisionDialog dialog = new FileCollisionDialog(owner.getHost().getContext());
            owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_file_exist), owner.destFilePath, showCancel);
            // The dialog cannot be cancelled, so it closes through one of its buttons. The message
            // is srcdstfilesame_msg_f or fileexistalready_msg_f, filled with destFilePath.
            dialog.setTitleResId(R.string.confirm)
                    .setMessage(owner.getHost().getContext().getResources().getString(identical ? R.string.srcdstfilesame_msg_f : R.string.fileexistalready_msg_f, new Object[]{owner.destFilePath}))
                    .setCancelableOption(false ).setDismissCallback(owner.progressListener);
            // The apply-to-all checkbox is hidden when there is no path list or it holds at most
            // one path.
            if ((null == owner.pathList) || (1 >= owner.pathList.size())) {
                dialog.setHideAllCheckbox(true );
            }
            // Overwrite is offered only when source and destination differ; for the same file,
            // only the rename and skip buttons remain.
            if (!identical) {
                dialog.setOverwriteListener(new OverwriteListener(owner));
            } else {
                dialog.setHideOverwrite(true );
            }
            // The rename button goes to SkipListener, and the skip button, relabelled cancel, goes
            // to FileExistClickListener.
            dialog.setRenameListener(new SkipListener(owner)).setSkipText(R.string.cancel).setSkipListener(new FileExistClickListener(this)).show();
        }
    }
}

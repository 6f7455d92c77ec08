/*
 * UI-thread Runnable that resolves a name collision for a received item. Without a UI context it
 * clears both the rename and overwrite flags, sets ready and notifies readyLock, so the receive
 * thread resumes with neither choice. Otherwise it registers a new collision dialog under peer id,
 * tab and base name, aborting an older one for that key. It keeps the dialog as collisionDialog,
 * posts an alerting notification, and shows the dialog. Its overwrite, rename and cancel listeners
 * set the flags and then wake the thread through readyLock.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.store.StringHolder;
import app.archive.TextUtil;

/**
 * UI hook to handle collision if a receiving file exist
 */
class FileExistsTask implements Runnable {
    final TransferThread task;

    private final StringHolder fileInfo;

    FileExistsTask(TransferThread task, StringHolder fileInfo) {
        this.task = task;
        this.fileInfo = fileInfo;
    }

    @Override
    public void run() {
        FileCollisionDialog dlg;
        FileCollisionDialog preCollisionDlg;
        // A null name becomes the default so the key and the messages below are built from a
        // string.
        String baseName = TextUtil.nonNullOrDefault(fileInfo.text, "", true);
        // Cleared before each prompt so a previous prompt's state does not leak into this one.
        task.abandonedPending = false;
        //without a UI context neither overwrite nor rename is chosen
        if (task.owner.getHost().getContext() == null) {
            task.renameSet = false;
            task.overwriteSet = false;
            //wake thread...
            synchronized (task.readyLock) {
                task.ready = true;
                task.readyLock.notify();
            }
        } else {
            dlg = new FileCollisionDialog(task.owner.getHost().getContext());
            final String sessionFile = TextUtil.nonNullOrDefault(task.peerId, "", true).concat("\t").concat(baseName);
            preCollisionDlg = (FileCollisionDialog) task.owner.fileExistDialogs.put(sessionFile, dlg);
            // The identity check avoids aborting the dialog just stored if the map already held
            // that same instance.
            if ((preCollisionDlg != null) && (preCollisionDlg != dlg)) {
                preCollisionDlg.abort();
            }
            // Kept so the cancel listener of the other prompt type can press skip here when the
            // user answers for all items.
            task.collisionDialog = dlg;
            //make sure we show relevant notify...if any
            task.owner.showNotification(task.owner.getHost().getContext(), task.owner.getHost().getContext(), task.owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_dir_exist), baseName, true);
            task.folderDialogListener.setPendingName(baseName);
            dlg.setCancelableOption(false)
                    .setTitleResId(R.string.notify)
                    .setMessage(task.owner.getHost().getContext().getResources().getString(R.string.fileexistalready_msg_f, baseName))
                    .setDismissCallback(task.folderDialogListener)
                    .setOverwriteListener(new FileExistsTaskOverwriteListener(this))
                    .setRenameListener(new FileExistsTaskRenameListener(this))
                    .setSkipText(R.string.cancel)
                    .setSkipListener(new FileExistsTaskSkipListener(this))
                    .show();
        }
    }
}

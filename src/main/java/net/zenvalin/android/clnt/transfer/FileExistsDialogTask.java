/*
 * Runnable that asks the user how to resolve an existing file for a transfer thread. Without a UI
 * context it only clears ackPending and wakes the thread waiting on ackLock. Otherwise it builds a
 * collision dialog and keeps it as pendingDialog, which the folder-collision listeners press when
 * the user picks "all the same". It posts a notification, wires overwrite, rename and cancel
 * listeners, and registers the dialog per peer and file name, so a newer prompt for the same pair
 * aborts the older one.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileCollisionDialog;
import app.archive.TextUtil;

class FileExistsDialogTask implements Runnable {
    final TransferThread task;

    private final String fileName;
    private final boolean overwriteFlag;

    FileExistsDialogTask(TransferThread task, String fileName, boolean overwriteFlag) {
        this.task = task;
        this.fileName = fileName;
        this.overwriteFlag = overwriteFlag;
    }

    @Override
    public void run() {
        FileCollisionDialog dlg;
        // Reset before the new prompt so a value left from an earlier prompt does not carry over.
        task.multiAbandoned = false;
        if (task.owner.getHost().getContext() == null) {
            //wake thread...
            synchronized (task.ackLock) {
                task.ackPending = false;
                task.ackLock.notify();
            }
        } else {
            dlg = new FileCollisionDialog(task.owner.getHost().getContext());
            // Kept on the thread so FileExistsTask listeners can press the same answer here when
            // "all the same" is checked.
            task.pendingDialog = dlg;
            //make sure we show relevant notify...if any
            task.owner.showNotification(task.owner.getHost().getContext(), task.owner.getHost().getContext(), task.owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_dir_exist), fileName, overwriteFlag);
            // Passes the file name to the listener that is installed below as this dialog's
            // dismiss callback.
            task.fileDialogListener.setPendingName(fileName);
            dlg.setTitleResId(R.string.notify)
                    .setMessage(task.owner.getHost().getContext().getResources().getString(R.string.fileexistalready_msg_f, fileName))
                    .setCancelableOption(false)
                    .setDismissCallback(task.fileDialogListener)
                    .setOverwriteListener(new ExistChoiceListenerA(task))
                    .setRenameListener(new ExistChoiceListenerB(task))
                    .setSkipText(R.string.cancel)
                    .setSkipListener(new FileExistsDialogCancelListener(this))
                    .show();
            // Key is peer id, a tab, then file name; for example peer "p1" and file "a.txt" give
            // "p1\ta.txt".
            final String sessionFile = TextUtil.nonNullOrDefault(task.peerId, "", true).concat("\t").concat(TextUtil.nonNullOrDefault(fileName, "", true));
            FileCollisionDialog preCollisionDlg = (FileCollisionDialog) task.owner.fileExistDialogs.put(sessionFile, dlg);
            // put returns the dialog previously stored under the same key, which is aborted so
            // only the newest prompt stays open.
            if (preCollisionDlg != null) {
                preCollisionDlg.abort();
            }
        }
    }
}

package net.zenvalin.android.clnt.transfer;

import android.app.Dialog;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CollisionDialog;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.store.StringHolder;

/**
 * UI thread work that asks the user whether and where to save a received file
 */
class SaveDialogTask implements Runnable {
    /**
     * Prompt that sets saveAccepted and selectedPath on the owning receive thread.
     */
    final TransferThread task;

    private final StringHolder srcFile;
    private final StringHolder remoteFile;
    private final ProcessItemThread saveDialog;

    /**
     * auxiliary task, used to display a prompt to save a file
     * @param transferThread owning receive thread
     * @param toSaveFile item to save
     * @param path name
     * @param processItemThread keyed at path
     */
    SaveDialogTask(TransferThread transferThread, StringHolder toSaveFile, StringHolder path, ProcessItemThread processItemThread) {
        task = transferThread;
        srcFile = toSaveFile;
        remoteFile = path;
        saveDialog = processItemThread;
    }

    @Override
    public void run() {
        //display a prompt for the file to be stored...
        String curName;
        String curRemote;
        CollisionDialog dlg;
        CollisionDialog prevDlg;
        curName = srcFile.text;
        curRemote = remoteFile.text;
        // Resets the answer and the default path first, so a stale answer from an earlier file is
        // never reused.
        task.abandoned = false;
        task.confirmed = false;
        task.selectedPath = StorageLocations.getInstance().getDownloadPath();
        //check for UI context present
        if (task.owner.getHost().getContext() == null) {
            // Without a UI context no prompt is shown: saveAccepted stays false, and pathLock is
            // set and notified.
            synchronized (task.pathLock) {
                task.promptAnswered = true;
                task.pathLock.notify();
            }
        } else {
            dlg = new CollisionDialog(task.owner.getHost().getContext());
            // Keeps one save prompt per remote path. An older prompt for the same path is closed;
            // re-putting the same instance leaves it open.
            prevDlg = (CollisionDialog) task.owner.activeDialogs.put(curRemote, dlg);
            if ((prevDlg != null) && (dlg != prevDlg)) {
                prevDlg.close();
            }
            if (saveDialog != null) {
                // The same rule applies to the item thread: an older thread for this path is
                // cancelled, but never the one being registered.
                ProcessItemThread prevCollision = (ProcessItemThread) task.owner.fileDialogs.put(curRemote, saveDialog);
                if ((prevCollision != null) && (saveDialog != prevCollision))    //don't do collision aborts if we are confounding the same collision !!!!
                {
                    prevCollision.cancel();
                }
            }
            // Closes a folder picker still open from an earlier prompt for this path.
            Dialog oldDlg = (Dialog) task.owner.pendingDialogs.remove(curRemote);
            if (oldDlg != null) {
                oldDlg.dismiss();
            }
            //make sure we show relevant notify...if any
            Resources resources = task.owner.getHost().getContext().getResources();
            // The title falls back to an empty string when no resources are available.
            task.owner.showNotification(task.owner.getHost().getContext(), task.owner.getHost().getContext(), (resources == null) ? "" : resources.getString(R.string.notify), curName, true);
            task.pathDialogListener.setPendingNames(curRemote, curName);
            // The three button listeners below all refer back to this task.
            final SaveDialogTask callback = this;
            // Not dismissable, so the prompt closes only through OK, Save as, or Cancel. Cancel
            // leaves saveAccepted false.
            dlg.setDismissable(false)
                    .setTitleRes(R.string.notify)
                    .setMessage(curName)
                    .setHideCheckBox(true)
                    .setInputEnabled(false)
                    .setInputText(task.selectedPath)
                    .setLeftLabelRes(R.string.ok)
                    .setMiddleLabelRes(R.string.saveas)
                    .setRightLabelRes(R.string.cancel)
                    .setDismissListener(task.pathDialogListener)
                    .setLeftListener(new ConfirmClickListener(callback))
                    .setMiddleListener(new SavePathClickListener(callback, remoteFile))
                    .setRightListener(new SaveDialogCancelListener(callback))
                    .show();
        }
    }
}

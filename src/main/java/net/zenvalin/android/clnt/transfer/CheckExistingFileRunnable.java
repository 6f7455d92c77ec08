/*
 * Asks the user what to do when an extraction target directory already exists, and passes the
 * answer back to the ExtractTaskAction host. The thread waiting on dirLock is woken by this
 * runnable only when there is no Context; otherwise one of the three button listeners sets
 * overwrite and reuseDirs and then wakes it. If the dialog is dismissed without a choice,
 * pendingPathListener takes over.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.store.StringHolder;

class CheckExistingFileRunnable implements Runnable {
    final ExtractTaskAction host;

    CheckExistingFileRunnable(ExtractTaskAction host, StringHolder fileInfo) {
        this.host = host;
        this.fileInfo = fileInfo;
    }

    @Override
    public void run() {
        String fileinfo = this.fileInfo.text;
        // Without a Context no dialog can be shown, so both flags are cleared; dirReady is set
        // inside the lock before notify so the waiter cannot miss the wake-up.
        if (this.host.getHost().getContext() == null) {
            ExtractTaskAction extractTaskAction = this.host;
            extractTaskAction.overwrite = false;
            extractTaskAction.reuseDirs = false;
            synchronized (extractTaskAction.dirLock) {
                this.host.dirReady = true;
                this.host.dirLock.notify();
            }
        } else {
            FileCollisionDialog checkExisDialog = new FileCollisionDialog(this.host.getHost().getContext());
            this.host.dirExistsDialog = checkExisDialog;
            ExtractTaskAction extractTaskAction2 = this.host;
            extractTaskAction2.showNotification(extractTaskAction2.getHost().getContext(), this.host.getHost().getContext(), this.host.getHost().getContext().getResources().getString(R.string.zenvalin_noti_dir_exist), fileinfo, true);
            // The dismiss listener needs this path to call prepareCache if the dialog closes
            // without a button press.
            this.host.pendingPathListener.setPendingPath(fileinfo);
            // The dialog is not cancelable, so only a button press or a dismissal ends it.
            checkExisDialog.setCancelableOption(false).setTitleResId(R.string.notify).setMessage(this.host.getHost().getContext().getResources().getString(R.string.fileexistalready_msg_f, new Object[]{fileinfo})).setDismissCallback(this.host.pendingPathListener).setOverwriteListener(new CheckExistingOverwriteListener(this)).setRenameListener(new ResumeClickListener(this)).setSkipText(R.string.cancel).setSkipListener(new CheckExistingSkipListener(this)).show();
        }
    }

    private final StringHolder fileInfo;
}

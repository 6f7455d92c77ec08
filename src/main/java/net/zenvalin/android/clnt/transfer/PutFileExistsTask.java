/*
 * Runs one file-exists prompt for a request slot and answers whatever waits on ackLock. Without a
 * context it answers MRET_ERR_EXIST_ALREADY at once. Otherwise it marks the slot MRET_PENDING and
 * shows a non-cancelable FileCollisionDialog with overwrite, rename and skip handlers. It points
 * the shared statusDialogListener at this slot, posts a notification, and stores the dialog in
 * fileExistDialogs, aborting any earlier dialog under the same key.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.client.common.InternalStorage;

class PutFileExistsTask implements Runnable {
    final TransferThread owner;
    private final int requestId;
    private final int slot;
    private final String fileName;
    private final boolean overwrite;

    PutFileExistsTask(TransferThread outer, int requestId, int slot, String fileName, boolean overwrite) {
        owner = outer;
        this.requestId = requestId;
        this.slot = slot;
        this.fileName = fileName;
        this.overwrite = overwrite;
    }

    @Override
    public void run() {
        // Reset at the start of each prompt, so an earlier abort does not carry over to this one.
        owner.abandonedSignal = false;
        if (owner.owner.getHost().getContext() == null) {
            // With no context to show a dialog in, the slot is answered immediately so the waiting
            // transfer is not left blocked.
            InternalStorage.getInstance().setLongResult(requestId, slot, ResultCode.MRET_ERR_EXIST_ALREADY);
            synchronized (owner.ackLock) {
                owner.ackPending = false;
                owner.ackLock.notify();
            }
            return;
        }
        InternalStorage.getInstance().setLongResult(requestId, slot, ResultCode.MRET_PENDING);
        FileCollisionDialog dialog = new FileCollisionDialog(owner.owner.getHost().getContext());
        owner.pendingDialog = dialog;
        // The dismiss listener is shared by the TransferThread; setTarget runs before show() so a
        // dismissal reports this request, slot and name.
        owner.statusDialogListener.setTarget(requestId, slot, fileName);
        String dialogMsg = owner.owner.getHost().getContext().getResources().getString(R.string.fileexistalready_msg_f, fileName);

        // overwrite becomes the final flag of showNotification, where the error and failure tasks
        // pass true.
        owner.owner.showNotification(owner.owner.getHost().getContext(), owner.owner.getHost().getContext(), owner.owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_file_exist), fileName, overwrite);

        // Each button gets a new listener instance, so its once-only guard starts cleared for this
        // dialog.
        dialog.setTitleResId(R.string.notify).setDismissCallback(owner.statusDialogListener).setMessage(dialogMsg).setCancelableOption(false).setOverwriteListener(new ExistChoiceListenerC(owner)).setRenameListener(new ExistChoiceListenerD(owner)).setSkipText(R.string.skip).setSkipListener(new PutFileExistsSkipListener(this, requestId, slot)).show();
        // Dialogs are keyed by remote path and file name; a newer dialog replaces the older one.
        String key = TextUtil.nonNullOrDefault(owner.peerId, "", true).concat("\t").concat(TextUtil.nonNullOrDefault(fileName, "", true));
        // Key example: peerId "p" and fileName "a.txt" give "p\ta.txt"; put returns the dialog
        // previously stored under that key, which is then aborted.
        FileCollisionDialog previousDialog = (FileCollisionDialog) owner.owner.fileExistDialogs.put(key, dialog);
        if (previousDialog != null) {
            previousDialog.abort();
        }
    }
}

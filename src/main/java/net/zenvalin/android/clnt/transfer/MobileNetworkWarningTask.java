/*
 * Runnable that handles a job whose remote device is on a mobile network. Without a UI context it
 * rewrites a pending stored result to the mobile-network error. With a context it posts a
 * notification and shows a dialog; the OK and Cancel listeners set the job's paused and stopped
 * flags and wake the thread waiting on the job's lock.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.CommonInputDialog;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

class MobileNetworkWarningTask implements Runnable {

    final TransferJob owner;
    /**
     * Chosen by the creator and only forwarded to showNotification.
     */
    private final boolean dismissable;

    MobileNetworkWarningTask(TransferJob owner, boolean dismissable2) {
        this.owner = owner;
        this.dismissable = dismissable2;
    }
    @Override public void run() {
// Without a UI context the pending entry is marked as failed instead of asking the user
        if (owner.getHost().getContext() == null) {
            // A positive fileId means the status lives in a per-file MessageInfo; otherwise the
            // job's WaitSendInfo record holds the result.
            if (owner.fileId > 0) {
                MessageInfo status2 = ExternalStorage.getInstance().newInfo();
                if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().loadInfo(owner.jobId, owner.fileId, status2)) {
                    // Only a result that is still pending is overwritten, so a result the job
                    // already reached is kept.
                    if (ResultCode.MRET_PENDING == status2.getStatus()) {
                        status2.setStatus(ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK);
                        ExternalStorage.getInstance().saveInfo((short) owner.jobId, status2, false);
                    }
                }
            } else {
                WaitSendInfo send = ExternalStorage.getInstance().newRecord();
                if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().loadRecord((short) owner.jobId, send)) {
                    if (ResultCode.MRET_PENDING == send.getLastResult()) {
                        send.setLastResult(ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK);
                        ExternalStorage.getInstance().saveRecord(send);
                    }
                }
            }
            return;
        }

        // paused is cleared before the dialog appears; both buttons set it to true again before
        // they wake the waiting thread.
        owner.paused = false;
        final CommonInputDialog d = new CommonInputDialog(owner.getHost().getContext());

        owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(),
                owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_remote_device_on_mobilenetwork),
                owner.fullPath,
                dismissable
        );
        d.setTitle(R.string.notify);
        d.setMessage(owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_remote_device_on_mobilenetwork));
        d.setInputHidden(true).setCancelable(true);
        // Dismissal of the dialog, by button or by cancel, goes to the job's own dismiss listener.
        d.setOnDismissListener(owner.dismissListener);
        d.setLeftText(owner.getHost().getContext().getResources().getString(R.string.ok));
        // OK marks the job both paused and stopped, while Cancel marks it paused with stopped
        // cleared.
        d.setLeftListener(new OkClickListener(this, d));
        d.setRightText(owner.getHost().getContext().getResources().getString(R.string.cancel));
        d.setRightListener(new MobileWarningPauseListener(this, d));
        d.show();
    }
}

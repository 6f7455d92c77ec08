/*
 * Warns that the remote device is on a mobile network and waits for the user to allow or refuse
 * it. Without a Context, a PENDING record is set to ERR_REMOTEDEVICE_ON_MOBILENETWORK and the
 * waiter on waitLock is released at once. Otherwise a dialog is shown. Its OK and cancel listeners
 * set responded and allowMobile and then release the waiter; a dismissal is handled by
 * mobileDismissListener.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CommonInputDialog;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.WaitSendInfo;

class MobileNetworkWarningRunnable implements Runnable {
    final ExtractTaskAction host;

    MobileNetworkWarningRunnable(ExtractTaskAction host, boolean overwrite) {
        this.host = host;
        this.overwrite = overwrite;
    }

    @Override
    public void run() {
        if (this.host.getHost().getContext() == null) {
            WaitSendInfo sendInfo = DownloadManager.getInstance().newRecord();
            synchronized (this.host.storeLock) {
                // The result is only changed for a record that loads and is still PENDING.
                if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) this.host.taskId, sendInfo) && ResultCode.MRET_PENDING == sendInfo.getLastResult()) {
                    sendInfo.setLastResult(ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK);
                    DownloadManager.getInstance().saveRecord(sendInfo);
                }
            }
            synchronized (this.host.waitLock) {
                ExtractTaskAction extractTaskAction = this.host;
                extractTaskAction.waitFlag = false;
                extractTaskAction.waitLock.notify();
            }
            return;
        }
        // responded is cleared before showing the dialog, so a dismissal without a button press
        // can be told apart from an answer.
        this.host.responded = false;
        CommonInputDialog inputDialog = new CommonInputDialog(this.host.getHost().getContext());
        ExtractTaskAction extractTaskAction2 = this.host;
        extractTaskAction2.showNotification(extractTaskAction2.getHost().getContext(), this.host.getHost().getContext(), this.host.getHost().getContext().getResources().getString(R.string.zenvalin_noti_remote_device_on_mobilenetwork), this.host.remoteFileName, this.overwrite);
        inputDialog.setTitle(R.string.notify);
        inputDialog.setMessage(this.host.getHost().getContext().getResources().getString(R.string.zenvalin_noti_remote_device_on_mobilenetwork));
        // Unlike the file dialogs this one is cancelable, so mobileDismissListener must handle a
        // back-press or an outside tap.
        inputDialog.setInputHidden(true).setCancelable(true);
        inputDialog.setOnDismissListener(this.host.mobileDismissListener);
        inputDialog.setLeftText(this.host.getHost().getContext().getResources().getString(R.string.ok));
        // Each listener gets the dialog so it can dismiss it before waking the waiter.
        inputDialog.setLeftListener(new MobileNetworkOkListener(this, inputDialog));
        inputDialog.setRightText(this.host.getHost().getContext().getResources().getString(R.string.cancel));
        inputDialog.setRightListener(new MobileNetworkCancelListener(this, inputDialog));
        inputDialog.show();
    }

    private final boolean overwrite;
}

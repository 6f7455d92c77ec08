/*
 * Warns that the remote device is on a mobile network and offers OK and Cancel, whose listeners
 * notify pauseLock for the transfer. With no host context it instead records the condition as the
 * stored task result and notifies the lock itself, so the waiting side is still released.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.CommonInputDialog;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.WaitSendInfo;

class RemoteMobileNetworkNotifier implements Runnable
{
	final SendNearFileWork transfer;
	private final boolean flag;

	RemoteMobileNetworkNotifier(SendNearFileWork ge1,boolean f) {
		transfer = ge1;
		flag=f;
	}

	@Override
	public void run() {
		if (transfer.getHost().getContext() == null) {
			WaitSendInfo wfs=ExternalStorage.getInstance().newRecord();
			synchronized (transfer.statsLock) {
				// The stored result is only overwritten while it is still pending, so a result
				// already set elsewhere is kept. statsLock serializes this read-modify-write.
				if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().loadRecord((short) transfer.taskId,wfs)
						&& ResultCode.MRET_PENDING==wfs.getLastResult() ) {
					wfs.setLastResult(ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK);
					ExternalStorage.getInstance().saveRecord(wfs);
				}
			}
			synchronized(transfer.pauseLock) {
				transfer.isRemoteOnMobile = false;
				transfer.pauseLock.notify();
			}
			return;
		}
		// isPaused starts false and only the OK or Cancel buttons set it true.
		// ResultDismissListener resumes work on dismissal only while it is still false, so
		// dismissing without a button resumes the transfer.
		transfer.isPaused = false;

		final CommonInputDialog dialog = new CommonInputDialog(transfer.getHost().getContext());
		transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(),
				transfer.getHost().getContext().getResources().getString(R.string.zenvalin_noti_remote_device_on_mobilenetwork), transfer.dirPath, flag);

		dialog.setTitle(R.string.notify);
		dialog.setMessage(transfer.getHost().getContext().getResources().getString(R.string.zenvalin_noti_remote_device_on_mobilenetwork));
		dialog.setInputHidden(true).setCancelable(true);
		dialog.setOnDismissListener(transfer.dismissListener);

		dialog.setLeftText(transfer.getHost().getContext().getResources().getString(R.string.ok));
		dialog.setLeftListener(new NetworkNoticeOkListener(this,dialog));

		dialog.setRightText(transfer.getHost().getContext().getResources().getString(R.string.cancel));
		dialog.setRightListener(new NetworkNoticeCancelListener(this,dialog));

		dialog.show();
	}
}

/*
 * Cancel button of the remote-on-mobile-network notice. It marks the transfer paused and not
 * waiting, then notifies pauseLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.view.View;

import net.zenvalin.android.client.common.CommonInputDialog;

class NetworkNoticeCancelListener implements View.OnClickListener
{
	final RemoteMobileNetworkNotifier owner;
	private final CommonInputDialog dialog;

	NetworkNoticeCancelListener(RemoteMobileNetworkNotifier gr1,CommonInputDialog u1) {
		owner=gr1;
		dialog=u1;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		owner.transfer.isPaused = true;
		owner.transfer.isWaiting = false;
		// isRemoteOnMobile is cleared under the lock before notify, so the woken thread sees it
		// false.
		synchronized(owner.transfer.pauseLock) {
			owner.transfer.isRemoteOnMobile=false;
			owner.transfer.pauseLock.notify();
		}
	}
}

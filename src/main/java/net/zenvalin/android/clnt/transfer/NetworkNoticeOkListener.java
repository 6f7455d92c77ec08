/*
 * OK button of the remote-on-mobile-network notice. It matches the Cancel button except that it
 * sets isWaiting to true, the only field that tells the two choices apart.
 */
package net.zenvalin.android.clnt.transfer;

import android.view.View;

import net.zenvalin.android.client.common.CommonInputDialog;

class NetworkNoticeOkListener implements View.OnClickListener
{
	final RemoteMobileNetworkNotifier owner;
	private final CommonInputDialog dialog;

	NetworkNoticeOkListener(RemoteMobileNetworkNotifier gr1,CommonInputDialog u1) {
		owner=gr1;
		dialog=u1;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		owner.transfer.isPaused = true;
		owner.transfer.isWaiting = true;
		synchronized(owner.transfer.pauseLock) {
			owner.transfer.isRemoteOnMobile=false;
			owner.transfer.pauseLock.notify();
		}
	}
}

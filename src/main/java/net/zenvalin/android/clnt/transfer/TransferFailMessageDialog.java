/*
 * Shows a fixed transfer-failure alert with no buttons and no notification. It does nothing once
 * the host has lost its context.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * async notification for transfer fail
 */
class TransferFailMessageDialog implements Runnable
{
	final SendNearFileWork transfer;

	TransferFailMessageDialog(SendNearFileWork ge1) {
		transfer = ge1;
	}

	@Override
	public void run() {
		if (transfer.getHost().getContext() == null) {
			return;
		}
		// With no buttons, the alert is closed by cancelling it, which AlertDialog allows by
		// default.
		AlertDialog.Builder b = new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.transferfail).setMessage(R.string.transferfail_msg);
		b.show();
	}
}

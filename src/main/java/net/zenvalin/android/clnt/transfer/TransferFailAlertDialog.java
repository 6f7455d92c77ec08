/*
 * Shows a fixed transfer-failure alert with an OK button and no notification, provided the host
 * still has a context.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/** async notification for transfer fail
 */
class TransferFailAlertDialog implements Runnable
{
	final SendNearFileWork transfer;

	TransferFailAlertDialog(SendNearFileWork ge1) {
		transfer = ge1;
	}

	@Override
	public void run() {
		// Without a context no dialog can be built, so the report is dropped.
		if (transfer.getHost().getContext() == null) {
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.transferfail).setPositiveButton(R.string.ok,null).setMessage(R.string.transferfail_msg);
		b.show();
	}
}

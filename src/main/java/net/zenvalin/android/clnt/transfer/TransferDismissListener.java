/*
 * When the transfer dialog is dismissed and the owner has not yet responded, this listener calls
 * updateDialogState(false) on the task action.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

/**
 * @brief called when the dialog is dismissed
 */
class TransferDismissListener implements DialogInterface.OnDismissListener  {
	final ExtractTaskAction owner;

	TransferDismissListener(ExtractTaskAction extractTaskAction) {
		owner = extractTaskAction;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!owner.responded) {
			owner.updateDialogState(false);
		}
	}

}

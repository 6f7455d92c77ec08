/*
 * Handles the error-details button of the result dialog by reporting the transfer's task as ERROR
 * to its listener.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

class ErrorDetailsClickListener implements DialogInterface.OnClickListener
{
	final TransferResultDialog owner;

	ErrorDetailsClickListener(TransferResultDialog resultDialog) {
		owner=resultDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(owner.owner.getHost().getContext()==null){
			return;
		}
		try {
			if (owner.owner.listener != null) {
				owner.owner.listener.setResult(owner.owner.taskId, WorkOutcome.ERROR);
			}
		} catch(Exception ex) {
			// A listener failure is only printed, so the dialog click never throws.
			ex.printStackTrace();
		}
	}
}

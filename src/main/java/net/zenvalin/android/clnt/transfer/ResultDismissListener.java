/*
 * On dialog dismissal, resumes the transfer via resumeWork(false) unless a button already marked
 * it paused.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

class ResultDismissListener implements DialogInterface.OnDismissListener
{
	final SendNearFileWork transfer;

	ResultDismissListener(SendNearFileWork ge1) {
		transfer = ge1;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(!transfer.isPaused) {
			transfer.resumeWork(false);
		}
	}
}

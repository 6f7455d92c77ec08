/*
 * Reports a failed or cancelled send by composing an error message from the result code and
 * showing it as a notification and as an alert. The shown alert is stored in the transfer's dialog
 * field so a later report can replace it.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

/** async notification for transfer fail
 *
 */
class NearSendFileFailDialog implements Runnable
{
	final SendNearFileWork transfer;
	private final ResultCode resultCode;
	private final String message;
	private final String fallbackMessage;
	private final boolean showRetry;
	private String statusText;

	NearSendFileFailDialog(SendNearFileWork ge1,ResultCode j1,String ms,String ms1,boolean canRetry) {
		transfer = ge1;
		resultCode=j1;
		message=ms;
		fallbackMessage=ms1;
		showRetry=canRetry;
		// The resume path is captured at construction, so later reassignments of it do not affect
		// this report.
		statusText=ge1.resumePath;
	}

	@Override
	public void run() {
		if (transfer.getHost().getContext() == null) {
			return;
		}
		// An empty message falls back to the second text given to the constructor.
		String msg = transfer.getErrorMessage(resultCode, message.isEmpty()?fallbackMessage:message, statusText );
		// Any earlier alert still showing is dismissed first, so the new one replaces it.
		if (transfer.dialog != null && transfer.dialog.isShowing()) {
			transfer.dialog.dismiss();
		}
		transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(),
				transfer.getHost().getContext().getResources().getString(ResultCode.MRET_ERR_CANCELED == resultCode ? R.string.transfercancel : R.string.transferfail), msg
				, true);

		AlertDialog.Builder b = new AlertDialog.Builder(transfer.getHost().getContext()).setPositiveButton(R.string.ok,null)
				.setTitle(ResultCode.MRET_ERR_CANCELED != resultCode ? R.string.transferfail : R.string.transfercancel).setMessage(msg);
		if (showRetry && (transfer.listener == null || !transfer.listener.isCancelled()) ) {
			b.setNeutralButton(R.string.retry,new FailRetryClickListener(this));
		}
		transfer.dialog=b.show();

	}
}

/*
 * Prompts the user about an error in an ExtractTaskAction and replaces any dialog that action is
 * already showing. The message is built by buildErrorMessage from the given code, the file name
 * and the base path captured at construction. The title is the cancel string for MRET_ERR_CANCELED
 * and the fail string otherwise. The new dialog is stored back in the owner's dialog field.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class TransferCancelPromptDialog implements Runnable {
	final ExtractTaskAction owner;
	private final ResultCode result;
	private final String name;
	private final boolean retry;
	private String path;

	/**
	 * @brief prompt user for error during transfer
	 *
	 * @param extractTaskAction to use
	 * @param msgCode for output
	 * @param filename for output
	 * @param retryOption user can retry
	 */
	TransferCancelPromptDialog(ExtractTaskAction extractTaskAction, ResultCode msgCode, String filename, boolean retryOption) {
        owner  = extractTaskAction;
		result = msgCode;
		name   = filename;
		retry  = retryOption;
		// The base path is read at construction, so a later change to basePath does not change the
		// message.
		path   = owner.basePath;
    }

    @Override
    public void run() {
        if (null != owner.getHost().getContext()) {

            String msg = owner.buildErrorMessage(result, name, path);

            // The old prompt is dismissed first so that at most one prompt per action is on
            // screen. The new prompt is stored below, so the next call can dismiss it in turn.
            if ( (null!=owner.dialog) && (owner.dialog.isShowing()) ) {
                owner.dialog.dismiss();
            }

            owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(ResultCode.MRET_ERR_CANCELED == result ? R.string.transfercancel : R.string.transferfail), msg, true);

            AlertDialog.Builder builder = new AlertDialog.Builder(owner.getHost().getContext())
                    .setPositiveButton(R.string.ok, null)
                    .setTitle(ResultCode.MRET_ERR_CANCELED == result ? R.string.transfercancel : R.string.transferfail)
                    .setMessage(msg);

	        // The Retry button, backed by CancelClickListener, is added only when retryOption was
	        // true; otherwise OK is the only button.
	        if (retry)
		        builder.setNeutralButton(R.string.retry, new CancelClickListener(this));

	        owner.dialog = builder.show();
        }
    }
}

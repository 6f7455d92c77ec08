/*
 * Runs on the main thread to report the server's purchase result. It clears the activity's
 * serverSession and closes the dialog. A successful BalanceResponse shows a success alert with the
 * formatted balance. Four known error codes show a failure alert, and any other failure finishes
 * the activity.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.response.BalanceResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class PurchaseResultHandler implements Runnable {
	final SFLProductListActivity activity;

	BaseResponse result;

	protected PurchaseResultHandler(SFLProductListActivity act, NameFilter res) {
		activity = act;
		result = null;

		// A null or non-BaseResponse result fails this check and is replaced with an
		// invalid-message code.
		if (res instanceof BaseResponse) {
			result = (BaseResponse) res;
		} else {
			ValueResponse resp = new ValueResponse();
			resp.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
			result = resp;
		}
	}

	@Override
	public void run() {
		String temp = null;

		// Same lock PurchaseThread holds when it sets serverSession.
		synchronized (activity.lock) {
			activity.serverSession = null;
		}

		activity.dismissRequestDialog();

		if (result.getResCode() == ResultCode.MRET_SUCCESS.getCode()) {
			Resources r = activity.getResources();

			// A success that is not a BalanceResponse shows nothing.
			if (result instanceof BalanceResponse) {
				BalanceResponse br = (BalanceResponse) result;

				// The first two parts from splitFileSize are joined with a space and inserted into
				// the success format string.
				String[] astr = MediaUtils.splitFileSize(br.getBalance());

				temp = r.getString(R.string.buypeanut_success_msg_f, astr[0]
						+ " " + astr[1]);
				activity.showAlert(r.getString(R.string.success), temp, 1, true);
			}
		} else {
			Resources r = activity.getResources();
			final ResultCode rc = ResultCode.fromCode(result.getResCode());
			if(ResultCode.MRET_ERR_INVALID_USER == rc) {
				temp = r.getString(R.string.invalidid_msg);
			}else if(ResultCode.MRET_ERR_INVALID_PASSWD == rc) {
				temp = r.getString(R.string.invalidpw_msg);
			}else if(ResultCode.MRET_ERR_DUPLICATE_PAYMENT == rc) {
				temp = r.getString(R.string.duplicate_payment_msg);
			}else if(ResultCode.MRET_ERR_INVALID_PAYMENT == rc) {
				temp = r.getString(R.string.invalid_payment_msg);
			}
			if (temp != null) {
				activity.showAlert(r.getString(R.string.fail), temp, 1, true);
			} else {
				// Any other code, including the invalid-message code set above, closes the
				// activity without an alert.
				activity.finish();
			}
		}
	}
}

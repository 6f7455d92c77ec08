/*
 * Background thread that reports a completed in-app purchase to the server and consumes it with
 * the billing service. The constructor takes the purchase token from the purchase data JSON, and a
 * non-empty token argument overrides it. The run method opens a TransferChannel, requests an
 * encryption key for the user, turns it into a salt using the password, and sends BuyPeanutCommand
 * with the purchase data and signature. Every path posts a PurchaseResultHandler to handler10, and
 * the channel is released in finally.
 */
package net.zenvalin.android.client.view;

import org.json.JSONObject;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.BuyPeanutCommand;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.transfer.PurchaseRetryTask;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class PurchaseThread extends Thread {
	final SFLProductListActivity activity;
	int requestCode = 0;
	String purchaseData = "";
	String signature = "";
	String purchaseToken = "";

	PurchaseThread(SFLProductListActivity a, int rc, String pt, String pd,
			String ds) {
		activity = a;

		requestCode = rc;

		// With null purchase data, both purchaseData and purchaseToken stay empty strings.
		if (pd != null) {
			purchaseData = pd;
			// Malformed JSON is ignored and leaves the token empty.
			try {
				JSONObject jo = new JSONObject(purchaseData);

				if (jo != null) {
					purchaseToken = jo.optString("purchaseToken", "");
				}
			} catch (Exception e) {
			}
		}
		
		if (ds != null) {
			signature = ds;
		}

		// A non-empty explicit token takes precedence over the one parsed from the data.
		if (pt != null && !pt.isEmpty()) {
			purchaseToken = pt;
		}
	}

	@Override
	public void run() {
		String userId = AppPrefs.getInstance().getUserId();
		String userPass = AppPrefs.getInstance().getPassword();

		// get the encrypt key first
		TransferChannel tc = new TransferChannel();
		try {
			tc.setRemoteAddress(activity.getApp().getAuthToken(), activity
					.getApp().getRetryCount());

			CancellableRequest pchk = new EncKeyRequest(tc, userId);
			// Published under lock so PurchaseResultHandler can clear it on the main thread.
			synchronized (activity.lock) {
				activity.serverSession = pchk;
			}
			pchk.execute();
			NameFilter nf = pchk.getResult();

			if (nf instanceof PasswordKeyResponse) {
				PasswordKeyResponse pkr = (PasswordKeyResponse) nf;

				if (ResultCode.MRET_SUCCESS.getCode() == pkr.getResCode()) {
					String salt = pkr.getEncKey();
					// The key is decrypted with the user's password, hex-decoded to bytes and
					// turned back into text with the platform default charset.
					salt = TextUtil.cryptTextWithKey(salt, userPass, false);

					byte[] bsalt = TextUtil.fromHexString(salt);
					salt = new String(bsalt);

					CancellableRequest bpcmd = new BuyPeanutCommand(tc,
							requestCode, userId, userPass, salt);
					((BuyPeanutCommand) bpcmd).setBillingIds(purchaseData,
							signature);
					synchronized (activity.lock) {
						activity.serverSession = bpcmd;
					}
					bpcmd.execute();

					// Any exception here, from the cast or from consuming, is swallowed so the
					// result is still posted below.
					try {
						BaseResponse rsp = (BaseResponse) bpcmd.getResult();
						// Success, duplicate payment and invalid payment all consume the purchase
						// with the billing service. Any other code leaves it unconsumed and starts
						// a PurchaseRetryTask.
						if (ResultCode.MRET_SUCCESS.getCode() == rsp
								.getResCode()
								|| ResultCode.MRET_ERR_DUPLICATE_PAYMENT
										.getCode() == rsp.getResCode()
								|| ResultCode.MRET_ERR_INVALID_PAYMENT
										.getCode() == rsp.getResCode()) {
							activity.billingService.consumePurchase(
									3, activity.getPackageName(), purchaseToken);
						}else {
							PurchaseRetryTask retryTask = new PurchaseRetryTask(activity.getApp());
							retryTask.execute();
						}
					} catch (Exception e) {
					}

					// If the command result is not a BaseResponse, the handler reports it as an
					// invalid message.
					activity.handler10.post(new PurchaseResultHandler(
							activity, bpcmd.getResult()));
				} else {
					// A failed key request forwards its own response code.
					activity.handler10.post(new PurchaseResultHandler(
							activity, nf));
				}
			} else {
				// A result that is not a PasswordKeyResponse, including null, is forwarded and
				// becomes an invalid-message error in the handler.
				activity.handler10
						.post(new PurchaseResultHandler(activity, nf));
			}
		} catch (Exception e) {
			// Any exception is reported as the generic failure code.
			ValueResponse vr = new ValueResponse();
			vr.setResCode(ResultCode.MRET_ERR_FAIL.getCode());

			e.printStackTrace();

			activity.handler10.post(new PurchaseResultHandler(activity, vr));
		} finally {
			tc.release();
		}
	}
}

/*
 * Parses a JSON balance reply into the fields inherited from the base BalanceResponse. accepts
 * returns true only when the text is a JSON object. Missing keys fall back to defaults: RESCODE to
 * the failure code, the numbers to 0.
 */
package net.zenvalin.android.response;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class BalanceResponse extends net.zenvalin.response.BalanceResponse implements Serializable {

	@Override
	public boolean accepts(String input) {
		// The input goes through TextUtil.nonNullOrDefault with an empty default. Text that is not
		// valid JSON makes nextValue throw, and the catch below turns that into false.
		JSONTokener jsonTokener = new JSONTokener(TextUtil.nonNullOrDefault(input, "", false));
		try {
			final Object value = jsonTokener.nextValue();
			if (value != null && value instanceof JSONObject) {
				JSONObject json = (JSONObject) value;
				this.result = json.optString("RESULT", "");
				this.resCode = json.optInt("RESCODE", ResultCode.MRET_ERR_FAIL.getCode());
				this.jobId = json.optInt("JOBID", 0);

				try {
					// BALANCE may arrive as a string or a number, since optString gives its text
					// form. Anything unparseable, such as "12.5", leaves 0.
					this.balance = Long.parseLong(json.optString("BALANCE", "0"));
				} catch (Exception ex) {
					this.balance = 0;
				}

				try {
					this.revolvBalance = Long.parseLong(json.optString("REVOLVBALANCE", "0"));
				} catch (Exception ex) {
					this.revolvBalance = 0;
				}

				return true;
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

}

/*
 * Parses a relay address reply: IPADDR and PORT go into the inherited RelayAddressResponse fields
 * along with result, result code and job id. accepts returns true for any JSON object, so a reply
 * without an address still succeeds, with port 0.
 */
package net.zenvalin.android.response;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class ServerAddressResponse extends net.zenvalin.response.RelayAddressResponse implements Serializable {

	@Override
	public boolean accepts(String input) {
		JSONTokener jsonTokener = new JSONTokener(TextUtil.nonNullOrDefault(input, "", false));
		try {
			final Object value = jsonTokener.nextValue();
			if (value != null && value instanceof JSONObject) {
				JSONObject json = (JSONObject) value;
				this.result = json.optString("RESULT", "");
				this.resCode = json.optInt("RESCODE", ResultCode.MRET_ERR_FAIL.getCode());
				this.jobId = json.optInt("JOBID", 0);
				// optString without a default gives an empty string when IPADDR is missing.
				this.ipAddr = json.optString("IPADDR");
				this.port = json.optInt("PORT", 0);

				return true;
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

}

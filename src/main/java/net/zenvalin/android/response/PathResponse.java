/*
 * Parses a reply carrying a single path, plus the common result, result code and job id, into the
 * inherited PathResponse fields. A missing PATH becomes an empty string and a missing RESCODE the
 * failure code. Text that is not a JSON object gives false.
 */
package net.zenvalin.android.response;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class PathResponse extends net.zenvalin.response.PathResponse {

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
				this.path = json.optString("PATH", "");

				return true;
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

}

/*
 * Parses a wait-info reply into the inherited WaitInfoResponse fields: wait id, first file name,
 * expiry text, total size and file count. Absent values become 0 or an empty string, and accepts
 * returns false only when the text is not a JSON object.
 */
package net.zenvalin.android.response;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class FileWaitResponse extends net.zenvalin.response.WaitInfoResponse {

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
				this.waitId = json.optInt("WAITID", 0);
				this.firstFileName = json.optString("FIRSTFILENM", "");
				this.expireDateTime = json.optString("EXPIREDATETIME", "");

				try {
					// An unparseable TOTALSZ such as "1e3" leaves 0.
					this.totalSize = Long.parseLong(json.optString("TOTALSZ", "0"));
				} catch (Exception ex) {
					this.totalSize = 0;
				}
				this.fileCount = json.optInt("FILECNT", 0);

				return true;
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

}

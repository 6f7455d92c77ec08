/*
 * Parses a copy-job progress reply into the inherited CopyJobResponse fields: operation, source
 * and destination UP ids and paths, and byte counters. Missing counters become 0 and a missing
 * STATUS becomes the failure code. Text that is not a JSON object makes accepts return false.
 */
package net.zenvalin.android.response;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class FileOperationResponse extends net.zenvalin.response.CopyJobResponse {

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
				
				this.operation = json.optString("OPERATION", "");
				this.srcUpId = json.optString("SRCUPID", "");
				this.srcPath = json.optString("SRCPATH", "");
				this.dstUpId = json.optString("DSTUPID", "");
				this.dstPath = json.optString("DSTPATH", "");
				
				// optLong reads a number or a numeric string and gives 0 when the key is missing.
				this.total = json.optLong("TOTAL", 0L);
				this.done = json.optLong("DONE", 0L);
				this.doneByRelay = json.optLong("DONEBYRELAY", 0L);
				// STATUS is kept apart from RESCODE, and a reply without it reads as failed.
				this.status = json.optInt("STATUS", ResultCode.MRET_ERR_FAIL.getCode());

				return true;
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

}

/*
 * Parses a transfer status reply into the inherited TransferStatusResponse fields. These are a
 * generic int and string value, file name, offset, size, bytes done, and finish and next flags.
 * The extra getter and setters read or write NAME and SIZE under other names without reparsing.
 */
package net.zenvalin.android.response;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class TransferStatusResponse extends net.zenvalin.response.TransferStatusResponse {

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
				// A missing or non-numeric INTV gives 0, and a missing STRV gives an empty string.
				this.intValue = json.optInt("INTV", 0);
				this.strValue = json.optString("STRV", "");
				this.name = json.optString("NAME", "");

				// OFFSET, SIZE and DONE are parsed independently, so one bad value such as "n/a"
				// zeroes only that field.
				try {
					this.offset = Long.parseLong(json.optString("OFFSET", "0"));
				} catch (Exception ex) {
					this.offset = 0;
				}
				try {
					this.size = Long.parseLong(json.optString("SIZE", "0"));
				} catch (Exception ex) {
					this.size = 0;
				}
				try {
					this.done = Long.parseLong(json.optString("DONE", "0"));
				} catch (Exception ex) {
					this.done = 0;
				}
				// FINISH and NEXT are true only for "y" in any case; a missing key means false.
				this.finish = "y".compareToIgnoreCase(json.optString("FINISH", "n")) == 0;
				this.next = "y".compareToIgnoreCase(json.optString("NEXT", "n")) == 0;

				return true;
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}


	/** NAME: the name the receiver stored the file under (it may have renamed it). */
	public String getNewFileName() {
		return getName();
	}

	/** Sets NAME, the name the file is stored under. */
	public void setFileName(String name) {
		setName(name);
	}

	/** Sets SIZE, the bytes still to come after OFFSET. */
	public void setRemainSize(long size) {
		setSize(size);
	}

}

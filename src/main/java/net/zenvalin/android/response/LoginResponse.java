/*
 * Parses a login reply into the inherited LoginResponse fields. These cover the account id and
 * password, mobile-network flags, key, broker address and port, share flag and two password
 * version numbers. parse is only another name for accepts.
 */
package net.zenvalin.android.response;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class LoginResponse extends net.zenvalin.response.LoginResponse implements Serializable {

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
				this.id = json.optString("ID", "");
				this.password = json.optString("PW", "");
				// Each y/n flag is true only for "y" in any case. A missing key or any other text,
				// such as "yes", gives false.
				this.useMobileNet = "y".compareToIgnoreCase(json.optString("USEMOBILENET", "n")) == 0;
				this.remoteUseMobileNet = "y".compareToIgnoreCase(json.optString("REMOTEUSEMOBILENET", "n")) == 0;
				this.encKey = json.optString("ENCKEY", "");
				this.brokerAddr = json.optString("BROKERADDR", "");
				// A missing or non-numeric BROKERPORT becomes 0.
				this.brokerPort = json.optInt("BROKERPORT", 0);
				this.fileSvrForShareEnabled = "y".compareToIgnoreCase(json.optString("FILESVRFORSHAREENABLED", "n")) == 0;

				try {
					// Versions are parsed as long from the text form, so "7" and 7 both give 7
					// while "v7" gives 0.
					this.pwDispVersion = Long.parseLong(json.optString("PWDISPVERSION", "0"));
				} catch (Exception ex) {
					this.pwDispVersion = 0;
				}

				try {
					this.pwVersion = Long.parseLong(json.optString("PWVERSION", "0"));
				} catch (Exception ex) {
					this.pwVersion = 0;
				}

				return true;
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}


	/** Parses a reply as accepts does. */
	public boolean parse(String input) {
		return accepts(input);
	}

}

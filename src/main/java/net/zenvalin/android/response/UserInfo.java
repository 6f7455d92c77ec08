/*
 * Parses one user object (id, name, permission, email, picture url and date) into the inherited
 * UserInfo fields. accepts unwraps text into a JSON object for parseObject. UserListResponse calls
 * parseObject directly for each LIST element.
 */
package net.zenvalin.android.response;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.TextUtil;

public class UserInfo extends net.zenvalin.response.UserInfo implements Serializable {

	@Override
	public boolean accepts(String input) {
		JSONTokener jsonTokener = new JSONTokener(TextUtil.nonNullOrDefault(input, "", false));
		try {
			final Object value = jsonTokener.nextValue();
			if (value != null && value instanceof JSONObject) {
				JSONObject json = (JSONObject) value;
				return this.parseObject(json);
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public boolean parseObject(JSONObject json) {
		// Stays false only for a null object or a thrown exception. Missing keys just become empty
		// strings.
		boolean ret = false;
		if (json != null) {
			try {
				this.userId = json.optString("USERID", "");
				this.userName = json.optString("USERNAME", "");
				this.permission = json.optString("PERMISSION", "");
				this.emailAddr = json.optString("EMAILADDR", "");
				this.picUrl = json.optString("PICURL", "");
				this.picDate = json.optString("PICDATE", "");

				ret = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

}

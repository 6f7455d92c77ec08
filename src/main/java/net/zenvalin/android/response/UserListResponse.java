/*
 * Parses a paged user list: total count, start and length go into the inherited fields. Each LIST
 * object becomes a UserInfo appended to the inherited users list.
 */
package net.zenvalin.android.response;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class UserListResponse extends net.zenvalin.response.UserListResponse implements Serializable {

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
				this.totalCount = json.optInt("TOTALCNT", 0);
				this.start = json.optInt("START", 0);
				this.length = json.optInt("LENGTH", 0);

				JSONArray array = json.optJSONArray("LIST");
				if (array != null) {
					// A fresh UserInfo is made only after the last one was added. A non-object
					// element yields null from optJSONObject, so the same instance is kept for the
					// next element. users is never cleared here, so repeated calls append.
					UserInfo entry = null;
					for (int i = 0; i < array.length(); i++) {
						if (entry == null) {
							entry = new UserInfo();
						}
						if (entry.parseObject(array.optJSONObject(i))) {
							users.add(entry);
							entry = null;
						}
					}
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

/*
 * Parses one directory entry object into the inherited file-entry fields. accepts takes raw text,
 * while parseObject takes an already parsed object and is what DirectoryListResponse calls for
 * each LIST element. A position set by the caller is kept alongside and is not touched by parsing.
 */
package net.zenvalin.android.response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.TextUtil;
import net.zenvalin.store.FileType;

public class DirectoryEntryResponse extends net.zenvalin.response.FileEntryResponse {

	/**
	 * Index supplied through setPosition; 0 until set.
	 */
	private int position = 0;

	public void setPosition(int position) {
		this.position = position;
	}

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
		if (json == null) {
			return false;
		}
		try {
			this.path = json.optString("PATH", "");
			this.dispName = json.optString("DISPNM", "");
			this.fileType = FileType.fromLabel(json.optString("TYPE", ""));
			this.mimeType = json.optString("MIMETYPE", "");
			this.ctime = json.optString("CTIME", "");
			this.mtime = json.optString("MTIME", "");
			// Only "yes" after trimming counts, so " yes " is true but "YES" or "y" is false.
			// SHARE and LINK follow the same rule.
			this.thumbnail = json.optString("THUMBNAIL", "").trim().equals("yes") ? true : false;
			try {
				// A non-numeric SIZE such as "abc" leaves 0.
				this.size = Long.parseLong(json.optString("SIZE", "0"));
			} catch (Exception ex) {
				this.size = 0;
			}
			this.share = json.optString("SHARE", "").trim().equals("yes") ? true : false;
			this.link = json.optString("LINK", "").trim().equals("yes") ? true : false;

			// A STREAMING array that is present, even if empty, marks the entry streamable and
			// clears the three quality flags before the loop sets them. When the array is absent,
			// only streaming is cleared and the flags keep their earlier values.
			final JSONArray streaming = json.optJSONArray("STREAMING");
			if (streaming != null) {
				this.streaming = true;
				this.high = false;
				this.medium = false;
				this.low = false;
				for (int i = 0; i < streaming.length(); i++) {
					// Matching ignores case, so ["HIGH","low"] sets high and low. An element that
					// is not a string makes the cast throw, and the method returns false.
					final String stream = (String) streaming.opt(i);
					if (stream != null) {
						if (stream.compareToIgnoreCase("high") == 0)
							this.high = true;
						if (stream.compareToIgnoreCase("medium") == 0)
							this.medium = true;
						if (stream.compareToIgnoreCase("low") == 0)
							this.low = true;
					}
				}
			} else {
				this.streaming = false;
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public int getPosition() {
		return position;
	}

}

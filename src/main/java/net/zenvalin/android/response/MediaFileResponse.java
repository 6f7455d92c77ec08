/*
 * Parses a media file info reply into the inherited FileInfoResponse fields. These cover path,
 * type, times, size, sharing, quality limit, per-quality segment counts and times, and which
 * encoded qualities exist. accepts unwraps the text into a JSON object and hands it to
 * parseObject, which holds all field rules. The getters below read the same fields under other
 * names.
 */
package net.zenvalin.android.response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.store.FileType;

public class MediaFileResponse extends net.zenvalin.response.FileInfoResponse {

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

	/**
	 * Unlike DirectoryEntryResponse.parseObject, this also reads RESULT, RESCODE and JOBID,
	 * because the object here is the whole reply.
	 */
	protected boolean parseObject(JSONObject json) {
		if (json == null) {
			return false;
		}
		try {
			this.result = json.optString("RESULT", "");
			this.resCode = json.optInt("RESCODE", ResultCode.MRET_ERR_FAIL.getCode());
			this.jobId = json.optInt("JOBID", 0);
			this.path = json.optString("PATH", "");
			this.fileType = FileType.fromLabel(json.optString("TYPE", ""));
			this.mimeType = json.optString("MIMETYPE", "");
			this.ctime = json.optString("CTIME", "");
			this.mtime = json.optString("MTIME", "");

			// THUMBNAIL, SHARE and OUTOFMKFILESPACE count as set only when they equal "yes" after
			// trimming.
			this.thumbnail = json.optString("THUMBNAIL", "").trim().equals("yes") ? true : false;
			try {
				this.size = Long.parseLong(json.optString("SIZE", "0"));
			} catch (Exception ex) {
				this.size = 0;
			}
			this.share = json.optString("SHARE", "").trim().equals("yes") ? true : false;
			this.outOfMkFileSpace = json.optString("OUTOFMKFILESPACE", "").trim().equals("yes");
			// A missing MAXQUALITY gives 3. Missing segment counts and times give -1 for each
			// quality.
			this.maxQuality = json.optInt("MAXQUALITY", 3);
			this.highSegmentCnt = json.optInt("HIGHSEGMENTCNT", -1);
			this.mediumSegmentCnt = json.optInt("MEDIUMSEGMENTCNT", -1);
			this.lowSegmentCnt = json.optInt("LOWSEGMENTCNT", -1);
			// The int is narrowed to short, so a value over 32767 wraps: 40000 becomes -25536.
			this.highSegmentTime = (short) json.optInt("HIGHSEGMENTTIME", -1);
			this.mediumSegmentTime = (short) json.optInt("MEDIUMSEGMENTTIME", -1);
			this.lowSegmentTime = (short) json.optInt("LOWSEGMENTTIME", -1);

			// A STREAMING array that is present sets streaming and clears the three level flags.
			// An absent one clears only streaming and leaves the level flags as they were.
			final JSONArray streaming = json.optJSONArray("STREAMING");
			if (streaming != null) {
				this.streaming = true;
				this.highStreaming = false;
				this.mediumStreaming = false;
				this.lowStreaming = false;
				for (int i = 0; i < streaming.length(); i++) {
					// ["Medium"] sets only mediumStreaming. A non-string element makes the cast
					// throw, so parseObject returns false with the fields read so far already set.
					final String stream = (String) streaming.opt(i);
					if (stream != null) {
						if (stream.compareToIgnoreCase("high") == 0)
							this.highStreaming = true;
						if (stream.compareToIgnoreCase("medium") == 0)
							this.mediumStreaming = true;
						if (stream.compareToIgnoreCase("low") == 0)
							this.lowStreaming = true;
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


	/** MAXQUALITY: the best quality the device can stream the file in. */
	public int getQuality() {
		return getMaxQuality();
	}

	/** MAXQUALITY, as the quality preselected for playback. */
	public int getSelectedQuality() {
		return getMaxQuality();
	}

	/** true when STREAMING lists encoded versions of the file */
	public boolean hasEncodings() {
		return isStreaming();
	}

	/**
	 * True only when the last STREAMING array read listed "high". hasMediumEncoding and
	 * hasLowEncoding follow the same rule for their levels.
	 */
	public boolean hasHighEncoding() {
		return isHighStreaming();
	}

	public boolean hasMediumEncoding() {
		return isMediumStreaming();
	}

	public boolean hasLowEncoding() {
		return isLowStreaming();
	}

	/** OUTOFMKFILESPACE: no room to encode, so only the original can be played */
	public boolean isOriginalChecked() {
		return isOutOfMkFileSpace();
	}

}

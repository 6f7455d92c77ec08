package net.zenvalin.android.response;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class FileMetaResponse extends net.zenvalin.response.FileMetaResponse {

	/**
	 * Returns true for any JSON object. A missing RESCODE reads as failure.
	 */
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
				this.name = json.optString("NAME", "");
				this.ctime = json.optString("CTIME", "");
				this.mtime = json.optString("MTIME", "");
				// An absent COMPRESS gives an empty string and so false. Only "y" in any case is
				// true.
				this.compress = (json.optString("COMPRESS").compareToIgnoreCase("y") == 0);

				// A SIZE that is absent or non-numeric becomes 0.
				try {
					this.size = Long.parseLong(json.optString("SIZE", "0"));
				} catch (Exception ex) {
					this.size = 0;
				}

				return true;
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}


	/** SIZE: the whole file's length. */
	public long getFileSize() {
		return getSize();
	}

	/** NAME: the file's name. */
	public String getFileName() {
		return getName();
	}

	/** MTIME: when the file was last changed. */
	public String getFileTime() {
		return getMtime();
	}

	/** JOBID: the transfer's id (a pending id with MRET_PENDING). */
	public int getTransferId() {
		return getJobId();
	}

	/** JOBID: the id of the pending task a MRET_PENDING reply carries. */
	public int getTaskId() {
		return getJobId();
	}

	/** NAME: the name of the file the device sends. */
	public String getSourcePath() {
		return getName();
	}

	/** MTIME: when the file was last changed. */
	public String getTimestamp() {
		return getMtime();
	}

}

/*
 * Reports the details of a single file, including its type, times, size, share state and streaming
 * availability at three quality levels. It writes them as JSON after the inherited result fields.
 * The constructor turns the streaming flags off and sets every segment count and time to minus
 * one, so any level left unset is written as -1. toJson reads every field in one pass, so fileType
 * and any other wanted values must be set before it is called.
 */
package net.zenvalin.response;

import app.archive.TextUtil;
import net.zenvalin.store.FileType;

public abstract class FileInfoResponse extends BaseResponse {
	protected String path;
	protected FileType fileType;
	protected String ctime;
	protected String mtime;
	protected String mimeType;
	protected boolean thumbnail;
	protected boolean share;
	protected boolean streaming;
	protected boolean highStreaming;
	protected boolean mediumStreaming;
	protected boolean lowStreaming;
	protected int maxQuality;
	protected int highSegmentCnt;
	protected int mediumSegmentCnt;
	protected int lowSegmentCnt;
	/**
	 * Segment times are shorts, unlike the int segment counts.
	 */
	protected short highSegmentTime;
	protected short mediumSegmentTime;
	protected short lowSegmentTime;
	/**
	 * Starts false, is read by isOutOfMkFileSpace, and toJson writes it as "yes" or "no".
	 */
	protected boolean outOfMkFileSpace = false;
	protected long size;


	public FileInfoResponse() {
		this.streaming = false;
		this.highStreaming = false;
		this.mediumStreaming = false;
		this.lowStreaming = false;
		// With these defaults, an untouched instance ends its JSON with "MAXQUALITY":3 and -1 for
		// each of the six segment values.
		this.maxQuality = 3;
		this.highSegmentCnt = -1;
		this.mediumSegmentCnt = -1;
		this.lowSegmentCnt = -1;
		this.highSegmentTime = -1;
		this.mediumSegmentTime = -1;
		this.lowSegmentTime = -1;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		// fileType must be set first, since getLabel is called on it. The flags use "yes"/"no",
		// not the "y"/"n" of other responses. ctime and mtime are appended unescaped, and one
		// never set comes out as an empty string.
		json.append("{\"RESULT\":\"").append(TextUtil.escapeJsonString(this.result)).append("\"")
				.append(", \"RESCODE\":").append(String.valueOf(this.resCode))
				.append(", \"JOBID\":").append(String.valueOf(this.jobId))
				.append(", \"PATH\":\"").append(TextUtil.escapeJsonString(TextUtil.toUnixSeparators(this.path)))
				.append("\"").append(", \"TYPE\":\"").append(this.fileType.getLabel()).append("\"")
				.append(", \"MIMETYPE\":\"").append(TextUtil.escapeJsonString(this.mimeType)).append("\"")
				.append(", \"CTIME\":\"").append(this.ctime == null ? "" : this.ctime).append("\"")
				.append(", \"MTIME\":\"").append(this.mtime == null ? "" : this.mtime).append("\"")
				.append(", \"THUMBNAIL\":\"").append(this.thumbnail ? "yes" : "no").append("\"")
				.append(", \"SIZE\":\"").append(String.valueOf(this.size)).append("\"")
				.append(", \"SHARE\":\"").append(this.share ? "yes" : "no").append("\"")
				.append(", \"OUTOFMKFILESPACE\":\"").append(this.outOfMkFileSpace ? "yes" : "no").append("\"");
		// STREAMING is written only when streaming is true, and it sits between OUTOFMKFILESPACE
		// and MAXQUALITY. The level flags are listed in high, medium, low order with commas placed
		// by needSep, so high and low alone give ["high", "low"] and no levels give []. The level
		// flags are ignored while streaming is false, so setHighStreaming(true) without
		// setStreaming(true) writes nothing.
		if (this.streaming) {
			boolean needSep = false;
			json.append(", \"STREAMING\":[");
			if (this.highStreaming) {
				json.append("\"high\"");
				needSep = true;
			}

			if (this.mediumStreaming) {
				if (needSep) {
					json.append(", ");
				}

				json.append("\"medium\"");
				needSep = true;
			}

			if (this.lowStreaming) {
				if (needSep) {
					json.append(", ");
				}

				json.append("\"low\"");
			}

			json.append("]");
		}

		// The quality and segment fields are bare JSON numbers, whereas SIZE earlier is a quoted
		// string.
		json.append(", \"MAXQUALITY\":").append(String.valueOf(this.maxQuality));
		json.append(", \"HIGHSEGMENTCNT\":").append(String.valueOf(this.highSegmentCnt));
		json.append(", \"MEDIUMSEGMENTCNT\":").append(String.valueOf(this.mediumSegmentCnt));
		json.append(", \"LOWSEGMENTCNT\":").append(String.valueOf(this.lowSegmentCnt));
		json.append(", \"HIGHSEGMENTTIME\":").append(String.valueOf(this.highSegmentTime));
		json.append(", \"MEDIUMSEGMENTTIME\":").append(String.valueOf(this.mediumSegmentTime));
		json.append(", \"LOWSEGMENTTIME\":").append(String.valueOf(this.lowSegmentTime));
		json.append("}");
		return json.toString();
	}

	public void setSize(long value) {
		this.size = value;
	}

	public void setFileType(FileType value) {
		this.fileType = value;
	}

	public void setThumbnail(boolean value) {
		this.thumbnail = value;
	}

	public void setShare(boolean value) {
		this.share = value;
	}

	public void setMaxQuality(int value) {
		this.maxQuality = value;
	}

	public void setPath(String value) {
		this.path = TextUtil.nonNullOrDefault(value, "", false);
	}

	public void setStreaming(boolean value) {
		this.streaming = value;
	}

	public void setCtime(String value) {
		// The time and MIME type setters pass true as the last argument of nonNullOrDefault, and
		// the path setter passes false.
		this.ctime = TextUtil.nonNullOrDefault(value, "", true);
	}

	public void setHighStreaming(boolean value) {
		this.highStreaming = value;
	}

	public FileType getFileType() {
		return this.fileType;
	}

	public void setMtime(String value) {
		this.mtime = TextUtil.nonNullOrDefault(value, "", true);
	}

	public void setMediumStreaming(boolean value) {
		this.mediumStreaming = value;
	}

	public String getMtime() {
		return this.mtime;
	}

	public void setMimeType(String value) {
		this.mimeType = TextUtil.nonNullOrDefault(value, "", true);
	}

	public void setLowStreaming(boolean value) {
		this.lowStreaming = value;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public boolean isStreaming() {
		return this.streaming;
	}

	public boolean isHighStreaming() {
		return this.highStreaming;
	}

	public boolean isMediumStreaming() {
		return this.mediumStreaming;
	}

	public boolean isLowStreaming() {
		return this.lowStreaming;
	}

	public int getMaxQuality() {
		return this.maxQuality;
	}

	public boolean isOutOfMkFileSpace() {
		return this.outOfMkFileSpace;
	}
}

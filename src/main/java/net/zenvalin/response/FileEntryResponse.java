/*
 * Represents one entry in a directory listing and renders it as the JSON object that
 * DirectoryListResponse nests inside its LIST array. It is also a Subtask, whose getName, getState
 * and getDeadline return the path, the file type and the size. It extends NameFilter and leaves
 * accepts to subclasses. The constructor gives strings an empty value, flags false and size zero;
 * only fileType has no default.
 */
package net.zenvalin.response;

import app.archive.TextUtil;
import net.zenvalin.store.FileType;
import net.zenvalin.store.Subtask;

public abstract class FileEntryResponse extends NameFilter implements Subtask {
	protected FileType fileType;
	protected String path;
	protected String dispName;
	protected String ctime;
	protected String mtime;
	protected String mimeType;
	protected boolean thumbnail;
	protected boolean share;
	protected boolean streaming;
	protected boolean high;
	protected boolean medium;
	protected boolean low;
	protected boolean link;
	protected long size;

	public FileEntryResponse() {
		this.path = "";
		this.dispName = "";
		this.ctime = "";
		this.mtime = "";
		this.mimeType = "";
		this.thumbnail = false;
		this.share = false;
		this.streaming = false;
		this.high = false;
		this.medium = false;
		this.low = false;
		this.link = false;
		this.size = 0L;
	}

	@Override
	public String getName() {
		return this.path;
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

	@Override
	public FileType getState() {
		return this.fileType;
	}

	public void setPath(String value) {
		// The path and display name setters pass false as the last argument of nonNullOrDefault,
		// while the time and MIME type setters pass true.
		this.path = TextUtil.nonNullOrDefault(value, "", false);
	}

	public void setShare(boolean value) {
		this.share = value;
	}

	@Override
	public long getDeadline() {
		return this.size;
	}

	public void setDispName(String value) {
		this.dispName = TextUtil.nonNullOrDefault(value, "", false);
	}

	public void setCtime(String value) {
		this.ctime = TextUtil.nonNullOrDefault(value, "", true);
	}

	public String toJson() {
		StringBuilder json = new StringBuilder();
		// fileType must be set first, since getLabel is called on it. The path is converted to
		// Unix separators and escaped, while ctime and mtime are appended as given.
		json.append("{\"PATH\":\"").append(TextUtil.escapeJsonString(TextUtil.toUnixSeparators(this.path))).append("\"");
		json.append(", \"DISPNM\":\"").append(TextUtil.escapeJsonString(this.dispName)).append("\"");
		json.append(", \"TYPE\":\"").append(this.fileType.getLabel()).append("\"");
		json.append(", \"MIMETYPE\":\"").append(TextUtil.escapeJsonString(this.mimeType)).append("\"");
		json.append(", \"CTIME\":\"").append(this.ctime).append("\"");
		json.append(", \"MTIME\":\"").append(this.mtime).append("\"");
		// Flags here use "yes"/"no" rather than the "y"/"n" used by the outer responses.
		json.append(", \"THUMBNAIL\":\"").append(this.thumbnail ? "yes" : "no").append("\"");
		json.append(", \"SIZE\":\"").append(String.valueOf(this.size)).append("\"");
		json.append(", \"SHARE\":\"").append(this.share ? "yes" : "no").append("\"");
		json.append(", \"LINK\":\"").append(this.link ? "yes" : "no").append("\"");
		// The STREAMING key is left out entirely when streaming is false. When it is true, needSep
		// puts a comma only between the levels present, so medium and low alone give ["medium",
		// "low"] and no levels give [].
		if (this.streaming) {
			boolean needSep = false;
			json.append(", \"STREAMING\":[");
			if (this.high) {
				json.append("\"high\"");
				needSep = true;
			}

			if (this.medium) {
				if (needSep) {
					json.append(", ");
				}

				json.append("\"medium\"");
				needSep = true;
			}

			if (this.low) {
				if (needSep) {
					json.append(", ");
				}

				json.append("\"low\"");
			}

			json.append("]");
		}

		json.append("}");
		return json.toString();
	}

	public void setMtime(String value) {
		this.mtime = TextUtil.nonNullOrDefault(value, "", true);
	}

	public String getDispName() {
		return this.dispName;
	}

	public void setMimeType(String value) {
		this.mimeType = TextUtil.nonNullOrDefault(value, "", true);
	}

	public String getCtime() {
		return this.ctime;
	}

	public String getMtime() {
		return this.mtime;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public boolean isThumbnail() {
		return this.thumbnail;
	}

	public boolean isShare() {
		return this.share;
	}

	public boolean isStreaming() {
		return this.streaming;
	}

	public boolean isLink() {
		return this.link;
	}
}

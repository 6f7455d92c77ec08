/*
 * Carries one page of a directory listing: the directory path, the paging window, counts, disk
 * space figures, a permission string and a list of file entries. toJson writes the header fields
 * and then embeds each entry's own toJson output inside a LIST array. takeList hands the current
 * list to the caller and leaves an empty one behind, so a later getList or toJson sees no entries.
 */
package net.zenvalin.response;

import app.archive.TextUtil;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class DirectoryListResponse extends BaseResponse {
	protected String dirPath;
	protected int start;
	protected int length;
	protected int totalCnt;
	protected int totalDirCnt;
	protected long freeBytes;
	protected long totalBytes;
	protected boolean noCaseFileSystem;
	protected String permission;
	protected List list;

	public DirectoryListResponse() {
		// Minus one marks space figures that were never set, and they are written as "-1" in the
		// JSON.
		this.freeBytes = -1L;
		this.totalBytes = -1L;
		this.noCaseFileSystem = false;
		this.permission = "";
		this.list = new LinkedList();
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"RESULT\":\"").append(TextUtil.escapeJsonString(this.result)).append("\"");
		json.append(", \"RESCODE\":").append(String.valueOf(this.resCode));
		json.append(", \"JOBID\":").append(String.valueOf(this.jobId));
		json.append(", \"DIRPATH\":\"").append(TextUtil.escapeJsonString(TextUtil.toUnixSeparators(this.dirPath))).append("\"");
		json.append(", \"START\":").append(this.start);
		json.append(", \"LENGTH\":").append(this.length);
		json.append(", \"TOTALCNT\":").append(this.totalCnt);
		json.append(", \"TOTALDIRCNT\":").append(this.totalDirCnt);
		json.append(", \"FREEBYTESAVAILABLE\":\"").append(this.freeBytes).append("\"");
		json.append(", \"TOTALBYTESAVAILABLE\":\"").append(this.totalBytes).append("\"");
		json.append(", \"NOCASEFILESYSTEM\":\"").append(this.noCaseFileSystem ? "y" : "n").append("\"");
		json.append(", \"PERMISSION\":\"").append(TextUtil.escapeJsonString(this.permission)).append("\"");
		json.append(", \"LIST\":[");

		// Every element is cast to FileEntryResponse, so the list must hold only those. A comma
		// goes before each item after the first, giving [] for an empty list and [a, b] for two.
		for (int i = 0; i < this.list.size(); ++i) {
			if (i > 0) {
				json.append(", ");
			}

			json.append(((FileEntryResponse) this.list.get(i)).toJson());
		}

		json.append("]}");
		return json.toString();
	}

	public void setFreeBytes(long value) {
		this.freeBytes = value;
	}

	public void setList(List value) {
		// A null list is ignored and the current one is kept, so these methods never leave list
		// null.
		if (value != null) {
			this.list = value;
		}

	}

	public void addItem(FileEntryResponse value) {
		if (value != null) {
			this.list.add(value);
		}

	}

	public void setNoCaseFileSystem(boolean value) {
		this.noCaseFileSystem = value;
	}

	public void setTotalBytes(long value) {
		this.totalBytes = value;
	}

	public void setStart(int value) {
		this.start = value;
	}

	public void setDirPath(String value) {
		this.dirPath = TextUtil.nonNullOrDefault(value, "", false);
	}

	public void setLength(int value) {
		this.length = value;
	}

	public void setPermission(String value) {
		this.permission = TextUtil.nonNullOrDefault(value, "", true);
	}

	public String getDirPath() {
		return this.dirPath;
	}

	public void setTotalCnt(int value) {
		this.totalCnt = value;
	}

	public int getStart() {
		return this.start;
	}

	public void setTotalDirCnt(int value) {
		this.totalDirCnt = value;
	}

	public int getLength() {
		return this.length;
	}

	public int getTotalCnt() {
		return this.totalCnt;
	}

	public int getTotalDirCnt() {
		return this.totalDirCnt;
	}

	public long getFreeBytes() {
		return this.freeBytes;
	}

	public long getTotalBytes() {
		return this.totalBytes;
	}

	public boolean isNoCaseFileSystem() {
		return this.noCaseFileSystem;
	}

	// 114 is 'r'
	public boolean canRead() {
		// The letter may sit anywhere in the string. So "rw" allows both read and write, and the
		// default empty permission allows neither.
		return this.permission.indexOf(114) >= 0;
	}

	// 119 is 'w'
	public boolean canWrite() {
		return this.permission.indexOf(119) >= 0;
	}

	public List takeList() {
		// Swaps in a fresh empty ArrayList and returns the old list. The caller owns the returned
		// entries, and later addItem calls go to the new list.
		List buff = this.list;
		this.list = new ArrayList();
		return buff;
	}

	public List getList() {
		return this.list;
	}
}

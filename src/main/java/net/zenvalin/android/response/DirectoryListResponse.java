/*
 * Parses a paged directory listing. Header fields (result, paging counters, free and total bytes,
 * permission) go into the inherited fields. Each LIST object is parsed by
 * DirectoryEntryResponse.parseObject and appended to the inherited list. The getters below expose
 * the same fields under other names.
 */
package net.zenvalin.android.response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class DirectoryListResponse extends net.zenvalin.response.DirectoryListResponse {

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
				this.dirPath = TextUtil.toNativeSeparators(json.optString("DIRPATH", ""));
				this.totalCnt = json.optInt("TOTALCNT", 0);
				this.totalDirCnt = json.optInt("TOTALDIRCNT", 0);
				this.start = json.optInt("START", 0);
				this.length = json.optInt("LENGTH", 0);
				// True only when NOCASEFILESYSTEM equals "y" ignoring case; a missing key counts
				// as "n".
				this.noCaseFileSystem = "y".compareToIgnoreCase(json.optString("NOCASEFILESYSTEM", "n")) == 0;
				this.permission = json.optString("PERMISSION", "");

				try {
					// -1, not 0, marks a free or total byte count that is missing or unparseable.
					this.freeBytes = Long.parseLong(json.optString("FREEBYTESAVAILABLE", "-1"));
				} catch (Exception ex) {
					this.freeBytes = -1;
				}
				try {
					this.totalBytes = Long.parseLong(json.optString("TOTALBYTESAVAILABLE", "-1"));
				} catch (Exception ex) {
					this.totalBytes = -1;
				}

				// Entries are appended without clearing list first, so a second call on the same
				// object adds to the earlier entries.
				JSONArray array = json.optJSONArray("LIST");
				if (array != null) {
					DirectoryEntryResponse entry = null;
					for (int i = 0; i < array.length(); i++) {
						// A new entry is made only after the previous one was added. For LIST
						// [obj, 5, obj], the number yields a null object and parseObject returns
						// false. The same entry is then reused for the third element, giving two
						// entries.
						if (entry == null) {
							entry = new DirectoryEntryResponse();
						}
						if (entry.parseObject(array.optJSONObject(i))) {
							list.add(entry);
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


	/** START: index of the first entry of this page. */
	public int getOffset() {
		return getStart();
	}

	/** TOTALCNT: entries in the whole directory. */
	public int getTotalCount() {
		return getTotalCnt();
	}

	/** LENGTH: entries in this page. */
	public int getCount() {
		return getLength();
	}

	/** RESCODE of the reply. */
	public int getStatus() {
		return getResCode();
	}

	/** the entries of this page (FileEntryResponse) */
	public java.util.List getEntries() {
		return getList();
	}

	/** DIRPATH: the listed directory. */
	public String getPath() {
		return getDirPath();
	}

	/** DIRPATH: the listed directory. */
	public String getDirectory() {
		return getDirPath();
	}

}

/*
 * Counts the entries, total size and file types under a local path, looking inside an archive when
 * the path resolves to one. As a TransferListener it receives progress callbacks from
 * ArchiveUtils.countEntries, and returning false from them aborts the count once the task is
 * cancelled. run fills a ValueResponse, copies the figures into fields for the getters, and always
 * ends in handleResponse.
 */
package net.zenvalin.android.clnt.command;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import app.archive.TransferListener;
import net.zenvalin.android.client.common.FileInfoDatabaseManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.KeyValueEntry;
import net.zenvalin.store.LongHolder;
import net.zenvalin.store.StringHolder;

import java.io.File;
import java.util.Set;

public class SourcePathTask extends CancellableRequest implements TransferListener {

	private String srcPath = "";
	private Set excludes = null;
	private boolean recursive = true;
	private boolean followLinks = false;
	private ResultCode result = ResultCode.MRET_SUCCESS;
    private String cachedValue = null;

	int entryCount = 0;
	long totalBytes = 0;
	String resultText = "";

	public SourcePathTask(String path) {
		super();
		srcPath = TextUtil.nonNullOrDefault (path, "", true);
	}

	@Override
	public boolean isCancelled() {
		return true;
	}

	/**
	 * Links are followed only in recursive mode.
	 */
	public void setOptions(boolean recurse, boolean follow, Set filterSet) {
		excludes = filterSet;
		recursive = recurse;
		if (recursive)
			followLinks = follow;
		else
			followLinks = false;
	}

	@Override
	public boolean onProgress(long readDelta, long writeDelta) {
		if (isCancelled2()) {
			result = ResultCode.MRET_ERR_CANCELED;
			return false;
		}
		return true;
	}

	@Override
	public boolean onFileDone(String path, ResultCode resCode, long readDelta, long writeDelta) {
		if (isCancelled2()) {
			result = ResultCode.MRET_ERR_CANCELED;
			return false;
		}
		result = resCode;
		return true;
	}

	@Override
	public boolean onFileFailed(String path, ResultCode resCode, long readDelta,	long writeDelta) {
		if (isCancelled2()) {
			result = ResultCode.MRET_ERR_CANCELED;
			return false;
		}
		return true;
	}

	public long getTotalBytes () { return totalBytes; }

	@Override
	protected void run() {
		BaseResponse res = new ValueResponse();
		if (isCancelled2()) {
			res.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
		}
		else {
			// Output slots filled by the counting calls; entries[0] receives the entry count.
			int[] entries = new int[1];
			LongHolder fileSizes = new LongHolder();
			StringHolder fileTypes = new StringHolder();
			ResultCode rc = ResultCode.MRET_SUCCESS;
			File entry = new File (srcPath);
			File zipFile = ArchiveUtils.resolveArchiveFile(entry.getAbsolutePath());
			if (zipFile != null) {
                // For ZIP archives, a stored value is looked up once, keyed by the archive's
                // absolute path, and is kept for later runs.
                if (cachedValue == null || cachedValue.isEmpty()) {
                    KeyValueEntry kv = FileInfoDatabaseManager.getInstance().newEntry();
                    String zipExt = ArchiveUtils.getExtension(zipFile.getName());
                    kv.setKey(zipFile.getAbsolutePath());
                    if (zipExt != null && zipExt.equals(ArchiveType.ZIP.getExtension())
                            && ResultCode.MRET_SUCCESS == FileInfoDatabaseManager.getInstance().lookup(kv.getKey(), kv)) {
                        cachedValue = kv.getValue();
                    }
                }
				// followLinks is not passed here, so it applies only to plain paths.
				rc = ArchiveUtils.countEntries(zipFile, srcPath, cachedValue, excludes, recursive, entries, fileTypes, fileSizes, this);
			}
			else {
				rc = FileUtils.collectStats(entry, followLinks, excludes, recursive, entries, fileTypes, fileSizes);
			}
			res.setResCode(rc.getCode());
			res.setIntValue(entries[0]);
			res.setStrValue(fileTypes.text);
			// Copies the figures for getEntryCount, getTotalBytes and getResultText.
			entryCount = entries[0];
			totalBytes = fileSizes.amount;
			resultText = fileTypes.text;
		}
		// Called on the cancelled path too, carrying only MRET_ERR_CANCELED.
		handleResponse(res);
	}

	public String getResultText () {
		return resultText;
	}

	public int getEntryCount () { return entryCount; }

	@Override
	public boolean isFinished() {
		if (isCancelled2()) {
			result = ResultCode.MRET_ERR_CANCELED;
			return false;
		}
		return true;
	}

}

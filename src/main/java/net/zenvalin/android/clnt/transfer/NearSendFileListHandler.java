package net.zenvalin.android.clnt.transfer;

import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.client.common.TextFileReader;
import net.zenvalin.android.client.common.TextFileWriter;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.FileType;
import net.zenvalin.store.MessageInfo;

/**
 * Handles directory listing pages. Each file in a page is queued as a message of taskId. In MV
 * mode the files are held back until the last page.
 */
class NearSendFileListHandler implements SourceTaskListener {

	NearSendFileListHandler(SendNearFileWork parent, String s, int i) {
		host = parent;
		alreadyQueued = false;
		pendingLines = new LinkedList();
		basePath = "";
		entries = new Hashtable();
		writer = new TextFileWriter();
		taskId = 0;
		response = null;
		lastPath = "";
		sink = null;

		taskId = i;
		basePath = TextUtil.nonNullOrDefault(s, "", true);
		// The trailing separator is dropped so that length()+1 skips exactly one separator. For
		// example, "/a/b/" becomes "/a/b", so "/a/b/c.txt" gives "c.txt".
		if (basePath.endsWith(File.separator))
			basePath = basePath.substring(0, basePath.length() - 1);
		if (taskId > 0)
			parent.loadKeyValueMap(taskId, entries);
	}

	public ResultCode onResult(NameFilter flattenable) {
		DirectoryListResponse res;
		MessageInfo msgInfo = ExternalStorage.getInstance().newInfo();
		// Other response types and error codes are ignored and still return success.
		if (flattenable instanceof DirectoryListResponse) {
			res = (DirectoryListResponse) flattenable;
		} else {
			return ResultCode.MRET_SUCCESS;
		}

		if (ResultCode.MRET_SUCCESS.getCode() != res.getResCode()
				&& ResultCode.MRET_PENDING.getCode() != res.getResCode()) {
			System.out
					.println("$$$$$$$$$$$$$$$$$$$$$$ 1. FileListHandler handle return SUCCESS : " + res.getResCode());
			return ResultCode.MRET_SUCCESS;
		}

		if (taskId > 0) {
			if (host.isMultiFile)
				writer.open(host.getFilterSetFileForTask(taskId), true);
			TextFileWriter pendingWriter = null;
			TextFileReader pendingReader = null;
			try {
				List<String> commands = null;
				if (host.mode == CommandType.MV) {
					// Below 5000 total entries, MV lines are kept in memory. From 5000 up they go
					// to the pending file, which is appended to when offset > 0 so that pages
					// accumulate.
					if (5000 > res.getTotalCount()) {
						commands = pendingLines;
					} else {
						/* if the pending list is too long, we save the pending items to disk;
						 * the in-memory list is used only when the file can't be opened.
						 */
						File fn = AppPrefs.getInstance().getTmpFileListForSendFile(taskId);
						pendingWriter = new TextFileWriter();
						if (ResultCode.MRET_SUCCESS == pendingWriter.open(fn, res.getOffset() > 0)) {
							commands = null;
						} else {
							commands = pendingLines;
							pendingWriter.close();
							pendingWriter = null;
						}
					}
				}
				
				/* queue each file entry of the directory */
				for (FileEntryResponse fileinfo : (List<FileEntryResponse>) res.getEntries()) {
					if (FileType.TYPE_FILE == fileinfo.getState()) {
						String remoteFileName = (new StringBuilder()).append(res.getDirectory()).append(File.separator).append(fileinfo.getName()).toString();
						synchronized (host.lock) {
							// Under isOverwrite the paths are compared in lowercase, matching how
							// NearSendMediaThread fills activeFileSet.
							if (host.activeFileSet.contains((host.isOverwrite) ? remoteFileName.toLowerCase() : remoteFileName)) {
								alreadyQueued = true;
								continue;
							}
							// While activeFileSet is non-empty, files are skipped until one
							// already-queued path is seen. alreadyQueued persists across pages, so
							// every later file is then queued.
							if (!alreadyQueued && !host.activeFileSet.isEmpty()) {
								continue;
							}
						}
						int id = ExternalStorage.getInstance().allocateLongIndex(taskId);
						if (id > 0) {
							msgInfo.setPath(remoteFileName);
							String lp = TextUtil.substringFrom(remoteFileName, basePath.length()+1);
							// Outside MV mode both are null, and the entry is added right away.
							if (null == pendingWriter && null == commands) {
								msgInfo.setName(lp);
								msgInfo.setFirstPacked(fileinfo.getDeadline());
								msgInfo.setStatus(ResultCode.MRET_PENDING);
								msgInfo.setPageCount(id);
								msgInfo.setSecondPacked(0L);	
								msgInfo.setReady(false);
								msgInfo.setLabel(TextUtil.formatCalendar((Calendar) null));
								ExternalStorage.getInstance().saveInfo((short)taskId, msgInfo, false);
							} else {
								// Each line holds id, lastModified, cancel flag, remote path and
								// relative path, separated by tabs. Example:
								// "7\t123\t0\t/a/b/c.txt\tc.txt".
								String command = String.valueOf(id).concat("\t").concat(String.valueOf(fileinfo.getDeadline())).concat("\t").concat("0").concat("\t").concat(remoteFileName).concat("\t").concat(lp);
								if (null != commands) {
									commands.add(command);
								} else if (null != pendingWriter) {
									command += '\n';
									pendingWriter.write(command);
								}
							}
						}
					}
				}
				
				// The lines are flushed only on the last page, for example offset 4900 + count 100
				// >= total 5000.
				if (host.mode == CommandType.MV && res.getOffset() >= 0
						&& (res.getOffset() + res.getCount()) >= res.getTotalCount()) {
					if (null != commands) {	// we process commands first.
						for (String cmdline : commands) {
							if (null != cmdline) {
								try {
									// The limit of 5 keeps any tabs in the relative name inside
									// the last field. Short lines are skipped, and a parse error
									// drops only that line.
									String[] lineparts = cmdline.split("\t", 5);
									if (null != lineparts && lineparts.length > 4) {
										int id = Integer.parseInt(lineparts[0]);
										msgInfo.setFirstPacked(Long.parseLong(lineparts[1]));
										// A flag of 1 queues the entry as cancelled with an empty
										// label.
										boolean cancelled = (1 == Integer.parseInt(lineparts[2])) ? true : false; 

										msgInfo.setPath(lineparts[3]);
										msgInfo.setName(lineparts[4]);
										msgInfo.setStatus(cancelled ? ResultCode.MRET_ERR_CANCELED : ResultCode.MRET_PENDING);
										msgInfo.setPageCount(id);
										msgInfo.setSecondPacked(0L);
										msgInfo.setReady(false);
										msgInfo.setLabel(cancelled ? "" : TextUtil.formatCalendar((Calendar) null));
										ExternalStorage.getInstance().saveInfo((short)taskId, msgInfo, false);										
									}
								} catch(Exception e) {
									e.printStackTrace();	// ignore error.
								}
							}
						}
						commands.clear(); 
					} else {	/* process left items in pending file. */
						// The writer is closed before the same file is reopened for reading.
						if (null != pendingWriter) {	/* flush the buffer. */
							pendingWriter.close();
							pendingWriter = null;
						}
						
						File fn = AppPrefs.getInstance().getTmpFileListForSendFile(taskId);
						pendingReader = new TextFileReader();
						if (ResultCode.MRET_SUCCESS == pendingReader.open(fn)) {
							String cmdline = null;
							while (null != (cmdline = pendingReader.readLine())) {
								try {
									String[] lineparts = cmdline.split("\t", 5);
									if (null != lineparts && lineparts.length > 4) {
										int id = Integer.parseInt(lineparts[0]);
										msgInfo.setFirstPacked(Long.parseLong(lineparts[1]));
										boolean cancelled = (1 == Integer.parseInt(lineparts[2])) ? true : false; 

										msgInfo.setPath(lineparts[3]);
										msgInfo.setName(lineparts[4]);
										msgInfo.setStatus(cancelled ? ResultCode.MRET_ERR_CANCELED : ResultCode.MRET_PENDING);
										msgInfo.setPageCount(id);
										msgInfo.setSecondPacked(0L);
										msgInfo.setReady(false);
										msgInfo.setLabel(cancelled ? "" : TextUtil.formatCalendar((Calendar) null));
										ExternalStorage.getInstance().saveInfo((short)taskId, msgInfo, false);										
									}
								} catch(Exception e) {
									e.printStackTrace();	// ignore error.
								}
							}
							// The file is deleted only after it has been read through.
							fn.delete();
						}
						pendingReader.close();
						pendingReader = null;
					}
				}
			} finally {
				// writer is closed on every path, even when isMultiFile left it unopened.
				writer.close();
				if (null != pendingWriter) {
					pendingWriter.close();
					pendingWriter = null;
				}

				if (null != pendingReader) {
					pendingReader.close();
					pendingReader = null;
				}
			}
		}

		return ResultCode.MRET_SUCCESS;
	}

	/**
	 * The scan has ended: lines still pending are dropped.
	 */
	@Override
	public void onTaskFinished() {
		clearCache();
	}

	/**
	 * Drops the pending lines both in memory and on disk; errors are ignored.
	 */
	void clearCache() {
		try {
			pendingLines.clear();
			File fn  = AppPrefs.getInstance().getTmpFileListForSendFile(taskId);
			fn.delete();
		} catch(Exception e) {			/* ignore exception */
		}
	}

	final SendNearFileWork host;
	boolean alreadyQueued;
	List pendingLines;
	String basePath;
	Hashtable entries;
	TextFileWriter writer;
	int taskId;
	FileTransferChannel response;
	String lastPath;
	Connector sink;
}

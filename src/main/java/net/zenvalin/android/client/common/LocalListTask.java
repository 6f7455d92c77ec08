/*
 * Background thread that lists the entries of the filesystem root and turns a requested path into
 * a chain of FileQuery objects, one per directory level, for the local file list activity. It
 * takes the longest root directory that prefixes the path as the first level, adds one query for
 * each remaining path segment, and then checks that the deepest path exists as a directory or
 * resolves to an archive. Outcomes are never applied here: the notify helpers post cancel, error
 * or success runnables to the launcher's uiHandler, which update the launcher and start the
 * activity.
 */
package net.zenvalin.android.client.common;

import android.text.TextUtils;

import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

class LocalListTask extends Thread {
	final FileListLauncher owner;
	String userId = "";
	String userName = "";
	String rootName = "";
	String gotoPath = "";
	Runnable	callback = null;

	/**
	 * Filled only by run() and read by LocalListSuccessRunnable after it is posted; index 0 is
	 * always the root query.
	 */
	ArrayList<FileQuery> entries = new ArrayList<FileQuery>();

	LocalListTask(FileListLauncher ownr, String iduserId, String iduserName, String rootTitle,
				String naviPath, Runnable onStatus) {
		super();
		this.owner = ownr;
		this.userId = TextUtil.nonNullOrDefault(iduserId, "", true);
		this.userName = TextUtil.nonNullOrDefault(iduserName, "", true);
		this.rootName = TextUtil.nonNullOrDefault(rootTitle, "", true);
		this.gotoPath = TextUtil.nonNullOrDefault(naviPath, "", true);
		this.callback = onStatus;
	}


	/**
	 * Every outcome is handed to the launcher's handler, so busy, resultSink and the activity
	 * start are changed on that thread, not on this worker.
	 */
	private void notifyCancelled() {
		owner.uiHandler.post(new LocalListCancelRunnable(this));
	}

	private void notifyError(ResultCode errCode) {
		owner.uiHandler.post(new LocalListErrorRunnable(this, errCode));
	}

	private void notifySuccess() {
		owner.uiHandler.post(new LocalListSuccessRunnable(this));
	}

	@Override
	public void run() {

		try {

			// do/while(false) lets each failed check break straight to the end with a single
			// notification.
			do {
				if (this.userId == null) {
					notifyError(ResultCode.MRET_ERR_INVALID_PARM);
					break;
				}

				// Cancellation is checked once before listing and again before each root entry, so
				// a cancel arriving after the loop still ends in success or error.
				if (owner.cancelled) {
					notifyCancelled();
					break;
				}

				DirectoryEntryResponse dest = null;
				DirectoryListResponse workListResponse = new DirectoryListResponse();
				workListResponse.setDirPath("/");
				// Only the filesystem root is listed; its directories are the candidates for the
				// first level.
				File local = new File("/");

				workListResponse.setResCode(ResultCode.MRET_SUCCESS.getCode());
				workListResponse.setStart(0);

				if (local.exists() && local.isDirectory()) {

					// File.list() returns null when the directory cannot be read, which leaves the
					// listing empty but still successful.
					String[] fileList = local.list();
					Calendar.getInstance();

					if (null != fileList) {
						workListResponse.setTotalCnt(fileList.length);

						int cnt = 0;

						for (String name : fileList) {
							if (owner.cancelled) {
								notifyCancelled();
								// Returning here has the same effect as breaking out of the do
								// block: no further notification is posted.
								return;
							}

							cnt++;

							if (null == dest)
								dest = new DirectoryEntryResponse();
							File child = new File("/", name);

							dest.setPath(name);
							// Directories get no size; other entries record their length and are
							// typed as file or unknown.
							if (child.isDirectory()) {
								dest.setFileType(FileType.TYPE_DIR);
							}
							else {
								dest.setSize(child.length());
								if (child.isFile())
									dest.setFileType(FileType.TYPE_FILE);
								else
									dest.setFileType(FileType.TYPE_UNKNOWN);
							}

							workListResponse.addItem(dest);
							dest = null;
						}
					}
				}

				if (ResultCode.MRET_SUCCESS.getCode() != workListResponse.getResCode()) {
					notifyError(ResultCode.fromCode(workListResponse.getResCode()));
				}
				else {
					String localPath = TextUtil.toNativeSeparators(gotoPath);

					// The root query is named after rootName, which FileListLauncher passes as the
					// device name.
					FileQuery first = new FileQuery("/");
					first.setName(rootName);

					first.setLength(FileListLauncher.DEFAULT_FILTER);
					first.setStartIndex(0);
					first.setMode(FileListLauncher.DEFAULT_FILTER);
					first.setSelectedIndex(0);
					first.setSortOrder(SortOrder.SortByMDate);
					first.setAscending(false);
					entries.add(first);
					FileQuery parent = first;

					// if the selected path (localPath) begins with a top level
					// directory, take the longest such directory as first level

					if (!TextUtils.isEmpty(localPath)) {
						String selectedRootChild = null;

						Iterator iterator = workListResponse.getList().iterator();
						while (iterator.hasNext()) {
							FileEntryResponse deserializeObjSync = (FileEntryResponse) iterator.next();
							// Keeps the longest matching root directory. For root entries "sd" and
							// "sdcard" and the path "/sdcard/DCIM", both "/sd" and "/sdcard" are
							// prefixes, and "/sdcard" wins because it is longer.
							if (selectedRootChild == null || selectedRootChild.length() < ("/" + deserializeObjSync.getName()).length()) {
								if (deserializeObjSync.getState() == FileType.TYPE_DIR
									&& localPath.startsWith("/" + deserializeObjSync.getName())
									)
								{
									selectedRootChild = "/" + deserializeObjSync.getName();
								}
							}
						}

						// parent path for the following path segments
						FileQuery base = null;

						if (selectedRootChild != null) {
							FileQuery child = new FileQuery(selectedRootChild);
							parent = child;
							base = child;
							// The matched prefix is cut off, so "/sdcard/DCIM" leaves "/DCIM" for
							// the segment loop.
							localPath = localPath.substring(selectedRootChild.length());


							child.setLength(FileListLauncher.DEFAULT_FILTER);
							child.setStartIndex(0);
							child.setMode(FileListLauncher.DEFAULT_FILTER);
							child.setSelectedIndex(0);
							child.setSortOrder(SortOrder.SortByMDate);
							child.setAscending(false);
							entries.add(parent);

						}

						// A leading separator yields an empty first segment, which the isEmpty
						// test skips. For example "/DCIM/Camera" with base "/sdcard" adds
						// "/sdcard/DCIM" and then "/sdcard/DCIM/Camera".
						String[] pathTree = localPath.split(File.separator);
						for (String eachName : pathTree) {
							if (!TextUtils.isEmpty(eachName)) {
								// Without a matched root directory the first segment is joined to
								// "/", and later segments are joined to the previous query's path.
								FileQuery child = new FileQuery((base != null ? base.getPath() + File.separator + eachName
									: "/" + eachName));
								parent = child;
								base = child;

								child.setLength(FileListLauncher.DEFAULT_FILTER);
								child.setStartIndex(0);
								child.setMode(FileListLauncher.DEFAULT_FILTER);
								child.setSelectedIndex(0);
								child.setSortOrder(SortOrder.SortByMDate);
								child.setAscending(false);
								entries.add(parent);
							}
						}

						// determine if we can access it

						boolean success = false;
						ResultCode err = null;

						// must exist and be a dir or an archive
						File file = null;
						File archFile = null;
						// parent is the deepest query added, or the root query when no segment was
						// added.
						if (!(null == parent || TextUtils.isEmpty(parent.getPath()))) {
							file = new File(parent.getPath());
							archFile = ArchiveUtils.resolveArchiveFile(file.getAbsolutePath());

							// A path counts as accessible when it is an existing directory, or
							// when it exists and resolveArchiveFile returns a non-null file for
							// it.
							if (file.exists() && (file.isDirectory() || archFile != null)) {
								success = true;
							}
							else {
								err = ResultCode.MRET_ERR_NO_EXIST;
							}

							if (success) {
								notifySuccess();
							}
							else {
								notifyError(err);
							}
						}
					}
					else {
						notifySuccess();
					}
				}

			} while (false);
		}
		catch (Exception ex) {
			notifyError(null);
		}

	}
}

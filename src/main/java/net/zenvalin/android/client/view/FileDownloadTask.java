/*
 * Queues the audio files of a folder for background download and reports the outcome to the owning
 * activity. run() either walks the given file list directly, or, when checkFirst is set, pages
 * through the folder listing on the device and queues only entries not already named in that list.
 * Each media entry gets a temporary file name and a proxy URL, and is handed to
 * activity.queueTaskItem unless it is treated as video. The session and transfer channel used for
 * listing are borrowed from the activity's pool or the pool registry and handed back at the end. A
 * PlayResultHandler with the final code and a queued flag is always posted to the activity's list
 * handler, including after early returns and exceptions.
 */
package net.zenvalin.android.client.view;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.clnt.command.ListDirCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.MediaQuality;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.http.FileTransferChannel;

/**
 * The Class FileDownloadTask.
 */
class FileDownloadTask extends RequestThread {

	/** The files. */
	private List files = null;

	/** Whether to list the folder on the device, skipping the given files. */
	private boolean checkFirst = false;
	/**
	 * Passed to bindAndWaitService in both branches of run().
	 */
	private boolean useCache   = true;

	/**
	 * Source of the current query, the base path, the locks guarding the current transfer and the
	 * session pool, and the handler that receives the result.
	 */
	final SFLPTPFSFileListActivity activity;
	
	/**
	 * Instantiates a new file download task.
	 *
	 * @param sFLPTPFSFileListActivity the activity
	 * @param deviceId the device id
	 * @param partitionId the partition id
	 * @param sortOrder the sort order
	 * @param files the files
	 * @param checkFirst the check first
	 * @param useCache the use cache
	 */
	FileDownloadTask(final SFLPTPFSFileListActivity sFLPTPFSFileListActivity,final String deviceId, final String partitionId, final int sortOrder, final List files, final boolean checkFirst, final boolean useCache) {
		super(sFLPTPFSFileListActivity, deviceId, partitionId, sortOrder);
		activity = sFLPTPFSFileListActivity;
		this.files = files;
		this.checkFirst = checkFirst;
		this.useCache = useCache;
		
	}

	/**
	 * Queues the audio files for download and posts the result to the activity.
	 */
	@Override
	public void run() {
		// Starts as success and keeps the first failure code; every early return below still
		// reaches the outer finally, which posts this code.
		int result = ResultCode.MRET_SUCCESS.getCode();
		boolean queued = false;
		Session mc = null;
		FileTransferChannel tch = null;
		FileQuery lastQ = null;

		try {
			lastQ = activity.getCurrentQuery();
			// A non-dirty activity is reported as a permission error and nothing is queued.
			if (!activity.isDirty()) {
				result = ResultCode.MRET_ERR_PERMISSION.getCode();
				return;
			}
			if (lastQ == null || this.files == null) {
				result = ResultCode.MRET_ERR_INVALID_STATE.getCode();
				return;
			}
			if (checkFirst) {
				final ResultCode ret = activity.bindAndWaitService(useCache);
				if (ResultCode.MRET_SUCCESS != ret) {
					result = ret.getCode();
					return;
				}
				try {
					final BaseResponse connParams = new ValueResponse();
					mc = connect(connParams);
					if (null == mc) {
						result = connParams.getResCode();
						return;
					}
					// Hold the session's transfer channel while listing
					tch = mc.getConnection();
					// The channel stays acquired for the whole listing and is released in the
					// inner finally.
					tch.acquire();
					// Names of the given files, skipped in the device listing
					Set<String> localList = new HashSet<String>();
					// hasMoreRows decides whether names are compared case-sensitively; the lookup
					// when filtering listed entries applies the same rule, so both sides of the
					// comparison match.
					if (activity.hasMoreRows()) {
						for (int ii = 0; ii < files.size(); ii++) {
							FileEntryResponse file = (FileEntryResponse)files.get(ii);
						 	localList.add(file.getName()); //CASE-SENSITIVE
						}
					} else {
						for (int ii = 0; ii < this.files.size(); ii++) {
							FileEntryResponse file = (FileEntryResponse)files.get(ii);
						 	localList.add(file.getName().toLowerCase()); //CASE-INSENSITIVE
						}
					}
					// Listing offset, advanced in pages of 100 entries while it stays below
					// lastQ.getMode() and the result is not canceled.
					int i = 0;
					do {
						/**
						 * Setup the 'File list' Command object
						 */
						final SocketCommand cmd = 
							new ListDirCommand(
								tch, lastQ.getPath(), i,100, lastQ.getSortOrder(), 
								lastQ.isAscending(),
								!AppPrefs.getInstance().isShowHiddenFile()
							);
						cmd.setVerifyReply(true);
						((ListDirCommand)cmd).setFilter(lastQ.getFilter());
						// Registering the command under mTransferLock lets the activity reach it;
						// if the activity is already loading, the command is canceled before it
						// executes.
						synchronized (activity.mTransferLock) {
							if (activity.isLoading()) {
								cmd.cancel();
							}
							activity.mCurrentTranser = cmd;
						}
						cmd.execute();
			
						// A success reply is scanned; the listed disconnect and pending codes hand
						// the session back and stop paging; any other code leaves paging running,
						// and a later page may overwrite it.
						result = ((BaseResponse) cmd.getReply()).getResCode();
						if (ResultCode.MRET_SUCCESS.getCode() == result) {
							if (cmd.getReply() instanceof DirectoryListResponse) {
								Iterator iterator = ((DirectoryListResponse)cmd.getReply()).getList().iterator();
								while (iterator.hasNext()) {
									FileEntryResponse file = (FileEntryResponse) iterator.next();
									if (file == null) {
										continue;
									}
									if (FileType.TYPE_DIR == file.getState()) {
										continue;
									}
									if (localList.contains(activity.hasMoreRows() ? file.getName() : file.getName().toLowerCase())) {
										continue;
									}
									// The temporary name is built from the base path, the entry's
									// base name, its mtime and its deadline.
									final String tempFileName = TempFileManager.getInstance().buildTempFileName(
											activity.getBasePath(),
											TextUtil.baseName(file.getName()),
											file.getMtime(), file.getDeadline());
									String fileType = TextUtil.nonNullOrDefault(file.getMimeType(),"", true).toLowerCase();
									// The extension is taken from a file URI so MimeTypeMap can
									// parse the name; a missing mapped type becomes empty so the
									// startsWith checks below cannot throw.
									final String extension = MimeTypeMap.getFileExtensionFromUrl(
										Uri.fromFile(new File(file.getName())).toString());
									String ext_fileType = "";
									if (extension != null) {
										ext_fileType = FileUtils.getMimeType(extension);
									}
									if (ext_fileType == null) {
										ext_fileType = "";
									}
									final String partitionPath = TextUtil.joinPath(lastQ.getPath(), file.getName());
			
									// An entry counts as media if either its reported MIME type or
									// the type mapped from its extension starts with video or
									// audio.
									if (fileType.startsWith("video")
										|| fileType.startsWith("audio")
										|| ext_fileType.startsWith("video")
										|| ext_fileType.startsWith("audio")) {
										boolean isVideo = false;
										if (fileType.startsWith("video") || ext_fileType.startsWith("video")) {
											isVideo = true;
										}
										// An mp3 extension always forces audio, e.g. an entry
										// reported as video/mpeg but named song.mp3 is queued as
										// audio.
										if (extension != null && 0 == extension.compareToIgnoreCase("mp3"))
										{
												isVideo = false;
										}
										if (isVideo == false) {
											//Audio file, queue in background
											String url = ProxyUrlManager.buildPtpUrl(
												activity.getServerId(),
												activity.getBasePath(),
												partitionPath,
												tempFileName,
												isVideo,
												MediaQuality.MEDIUM,"","",false,true);
	
											// Success sets queued; cancellation stores the code
											// and leaves the entry loop, and the do-while
											// condition then ends paging as well.
											final ResultCode res = activity.queueTaskItem(url);
											if (ResultCode.MRET_SUCCESS == res) {
												queued = true;
											} else if (ResultCode.MRET_ERR_CANCELED == res) {
												result = res.getCode();
												break;
											}
											// Only the first non-success code is kept; with
											// results A failed then B failed, result stays A.
											if (result == ResultCode.MRET_SUCCESS.getCode()) {
												result = res.getCode();
											}
										}
									}
								}
							}
						} else if (ResultCode.MRET_ERR_CANCELED.getCode() == result ||
								ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result ||
								ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == result ||
								ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == result  ||
								ResultCode.MRET_ERR_COMMUNICATION.getCode() == result ||
								ResultCode.MRET_ERR_PENDING.getCode() == result ||
								ResultCode.MRET_PENDING.getCode() == result) {
							// Device may be disconnected
							mc.release();
							// Reads the pool under mConnectionLock so it is not replaced mid-read.
							final SessionPool pool;
							synchronized (activity.mConnectionLock) {
								pool  = activity.mConnection;
							}
							if (pool != null) {
								pool.giveBack(mc);
							} else {
								// Without an activity pool, the registry's pool for this device is
								// taken out, given the session and put back.
								final SessionPool p = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
								if (p != null) {
									p.giveBack(mc);
									SessionPoolRegistry.getInstance().add(p);
								}
							}
							// Clearing mc stops the outer finally from giving the same session
							// back a second time.
							mc = null;
							break;
						}
						i += 100;
					} while (i < lastQ.getMode() && result != ResultCode.MRET_ERR_CANCELED.getCode());
				} finally {
					// Releasing the channel here and clearing tch keeps the outer finally from
					// releasing it again.
					activity.releaseService();
					if (null != tch) {
						tch.release();
					}
					tch = null;
				}
			} else {
				// Without checkFirst, only the given entries are examined and no session is
				// opened.
				final ResultCode ret = activity.bindAndWaitService(useCache);
				if (ResultCode.MRET_SUCCESS != ret) {
					result = ret.getCode();
					return;
				}
				try {
					for (int i = 0; i < this.files.size(); i++) {
						FileEntryResponse file = (FileEntryResponse)files.get(i);
						if (file == null) {
							continue;
						}
						if (FileType.TYPE_DIR == file.getState()) {
							continue;
						}
						final String tempFileName = TempFileManager.getInstance().buildTempFileName(
										activity.getBasePath(),
										TextUtil.baseName(file.getName()),
										file.getMtime(), file.getDeadline());
						String fileType = TextUtil.nonNullOrDefault(file.getMimeType(),"", true).toLowerCase();
						final String extension = MimeTypeMap.getFileExtensionFromUrl(
							Uri.fromFile(new File(file.getName())).toString());
						String ext_fileType = "";
						if (extension != null) {
							ext_fileType = FileUtils.getMimeType(extension);
						}
						if (ext_fileType == null) {
							ext_fileType = "";
						}
						final String partitionPath = TextUtil.joinPath(lastQ.getPath(), file.getName());

						if (fileType.startsWith("video")
							|| fileType.startsWith("audio")
							|| ext_fileType.startsWith("video")
							|| ext_fileType.startsWith("audio")
							|| FileUtils.isAudioFile(partitionPath)) {
							boolean isVideo = false;
							if (fileType.startsWith("video") || ext_fileType.startsWith("video")) {
								isVideo = true;
							}
							if (extension != null && 0 == extension.compareToIgnoreCase("mp3"))
							{
									isVideo = false;
							}
							if (isVideo == false) {
								//Audio file, queue in background
								String url = ProxyUrlManager.buildPtpUrl(
									activity.getServerId(),
									activity.getBasePath(),
									partitionPath,
									tempFileName,
									isVideo,
									MediaQuality.MEDIUM,"","",false,true);
								
								final ResultCode res = activity.queueTaskItem(url);
								if (ResultCode.MRET_SUCCESS == res) {
									queued = true;
								} else if (ResultCode.MRET_ERR_CANCELED == res) {
									result = res.getCode();
									break;
								} else if (ResultCode.MRET_ERR_EXIST_ALREADY == res) {
									queued = true;
									continue;
								}
								if (result == ResultCode.MRET_SUCCESS.getCode()) {
									result = res.getCode();
								}
							}
						}
					}
				} finally {
					activity.releaseService();
				}
			}
		} catch (Exception e) {
			// A success code is replaced by MRET_ERR_FAIL, while an earlier failure code is kept.
			if (null != mc) {
				mc.release();
			}
			if (ResultCode.MRET_SUCCESS.getCode() == result) {
				result = ResultCode.MRET_ERR_FAIL.getCode();
			}
		} finally {
			// Report the result, then hand the session back to a pool
			activity.getListHandler().post(
				new PlayResultHandler(activity, ResultCode.fromCode(result), queued));
			// The result is posted before the channel and session are returned; the channel is
			// released only if the inner finally did not already clear it.
			if (null != tch ) {
				tch.release();
			}
			if (null != mc) {
				final SessionPool pool;
				synchronized (activity.mConnectionLock) {
					pool  = activity.mConnection;
				}
				if (pool != null) {
					pool.giveBack(mc);
				} else {
					final SessionPool p = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
					if (p != null) {
						p.giveBack(mc);
						SessionPoolRegistry.getInstance().add(p);
					} else {
						// With no pool in the activity or the registry, the session is released
						// instead of given back.
						mc.release();
					}
				}
			}
		}
	}
	
}

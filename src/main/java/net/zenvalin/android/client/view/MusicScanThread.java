/*
 * Collects audio files from the activity's current folder on a background thread, queues each one
 * with the activity's music service, and reports the outcome on the list handler. run() checks the
 * activity state and query, binds the service, walks either the listed entries or, in deep mode,
 * the disk names missing from the list, then releases the service. Every exit path, including
 * early returns and exceptions, posts one TaskResultRunnable with the merged result and whether
 * the player should open.
 */
package net.zenvalin.android.client.view;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

/**
 * Queues the audio files of the current folder for the music player.
 */
class MusicScanThread extends Thread {
	
	/**
	 * Each element is cast to FileEntryResponse, so another element type ends the run with a
	 * failure.
	 */
	private List items = null;
	private boolean deep = false;
	private boolean overwrite = true;
	final SFLLocalFSFileListActivity activity;
	
	/**
	 * constructor
	 * 
	 * @param list
	 *            entries of the current folder
	 * @param deepScan
	 *            scan the folder on disk instead of the listed entries
	 * @param replace
	 *            passed on to the music scan
	 */
	MusicScanThread(SFLLocalFSFileListActivity localFSFileListActivity, List list, boolean deepScan,
			boolean replace) {
		super();
		activity = localFSFileListActivity;
		items = list;
		deep = deepScan;
		overwrite = replace;
	}
	
	@Override
	public void run() {
		// Set once any file is queued or found already queued; when set, the player opens whatever
		// the result code is.
		boolean openMusicPlayer = false;
		int taskResult = ResultCode.MRET_SUCCESS.getCode();
		try {
			FileQuery fileInfo = activity.getCurrentQuery();
			// An activity that is not dirty ends the run with a permission error before the
			// service is bound.
			if( !activity.isDirty() ) {
				taskResult = ResultCode.MRET_ERR_PERMISSION.getCode();
				return;
			}
			if (fileInfo == null || items == null) {
				taskResult = ResultCode.MRET_ERR_INVALID_STATE.getCode();
				return;
			} 
			if( !deep ) {
				// scan remote
				ResultCode ret = activity.bindAndWaitService(overwrite);
				// On a failed bind the run returns before the try block, so releaseService() is
				// only called after a successful bind.
				if (ResultCode.MRET_SUCCESS != ret) {
					taskResult = ret.getCode();
					return;
				}
				try {
					// then scan local
					for (int i = 0; i < items.size(); i++) {
						FileEntryResponse item = (FileEntryResponse) items.get(i);
						if (item != null && FileType.TYPE_DIR != item.getState()) {
							String subDirFile = TextUtil.joinPath(fileInfo.getPath(), item.getName());
							if( FileUtils.isAudioFile(subDirFile) ) {
								ResultCode queueRet = activity.queueTaskItem(subDirFile);
								// Queue results merge as follows: cancel stops the loop; an
								// already queued file counts as success and also clears an earlier
								// error; any other error is kept only if none was recorded yet.
								// For example, an error followed by an already queued file ends as
								// success.
								if( ResultCode.MRET_SUCCESS == queueRet ) {
									openMusicPlayer = true;
								} else if( ResultCode.MRET_ERR_CANCELED == queueRet ) {
									taskResult = queueRet.getCode();
									break;
								} else if( ResultCode.MRET_ERR_EXIST_ALREADY == queueRet ) {
									openMusicPlayer = true;
									taskResult =  ResultCode.MRET_SUCCESS.getCode();
								} else if (taskResult == ResultCode.MRET_SUCCESS.getCode()) {
										taskResult = queueRet.getCode();
								}
							}
						}
					}
				} finally {
					activity.releaseService();
				}
			} else {
				// deep, scan the folder on disk
				ResultCode ret = activity.bindAndWaitService(overwrite);
				if (ResultCode.MRET_SUCCESS != ret) {
					taskResult = ret.getCode();
					return;
				}
				try {
					File baseFolder = null;
					String path = fileInfo.getPath();
					// A relative path is made absolute, e.g. "sdcard/Music" becomes
					// "/sdcard/Music"; a missing or non-directory folder queues nothing and ends
					// with success.
					if (path.startsWith("/")) {
						// leave as is
					} else {
						path = "/" + path;
					}
					baseFolder = new File(path);
					if (baseFolder.exists() && baseFolder.isDirectory()) {
						int total = 0;
						String[] files = baseFolder.list();
						HashSet set = new HashSet();
						// Only disk files absent from the listed names are considered; when
						// hasMoreRows() is false both sides are lower-cased so the match ignores
						// case, otherwise it is exact.
						if( activity.hasMoreRows() ) {
							for (FileEntryResponse item : (List<FileEntryResponse>) items) {
								set.add(item.getName());
							}
						} else {
							for (FileEntryResponse item : (List<FileEntryResponse>) items) {
								set.add(item.getName().toLowerCase());
							}
						}
						activity.uploadTask.isFinished();
						// Progress runs from 0 to the number of disk entries, and onProgress()
						// is checked before each file.
						activity.uploadTask.onFileDone(baseFolder.getAbsolutePath(), ResultCode.MRET_SUCCESS, 0, files == null ? 0 : files.length);
						if (files != null) {
							for( int i=0; i < files.length; i++) {
								String fileStr = files[i];
								// A false return from onProgress() stops the scan; total counts
								// only the entries visited.
								if (!activity.uploadTask.onProgress(total, files.length)) {
									break;
								}
								total++;
								String check = fileStr;
								if ( ! activity.hasMoreRows() ) {
									check = fileStr.toLowerCase();
								}
								if (!set.contains(check)) {
									File file = new File(path, fileStr);
									if (file.isFile()) {
										String strExt = null;
										boolean audioFile = false;
										int index = file.getName().lastIndexOf('.');
										// A dot at the first character does not count as an
										// extension, so ".mp3" is skipped.
										if (index > 0) {
											strExt = file.getName().substring(index + 1);
											strExt = strExt.toLowerCase();
											// The MIME lookup tries the extension as written, then
											// lower-case, then upper-case; "mp3" in any case, as
											// in "Song.MP3", is accepted even without a MIME type.
											String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName()
													.substring(index + 1));
											if (mimeType == null) {
												mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt);
												if (mimeType == null) {
													mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(index + 1).toUpperCase());
												}
											}
											if (strExt.equals("mp3") 
													|| (mimeType != null && mimeType.startsWith("audio"))) {
												audioFile = true;
											}
										}
										if (audioFile) {
											ResultCode queueRet = activity.queueTaskItem(file.getAbsolutePath());
											if( queueRet == ResultCode.MRET_SUCCESS ) {
												openMusicPlayer = true;
											} else if( ResultCode.MRET_ERR_CANCELED == queueRet ) {
												taskResult = queueRet.getCode();
												break;
											} else if( ResultCode.MRET_ERR_EXIST_ALREADY == queueRet) {
												openMusicPlayer = true;
												taskResult = ResultCode.MRET_SUCCESS.getCode();
											} else if (taskResult == ResultCode.MRET_SUCCESS.getCode()) {
												taskResult = queueRet.getCode();
											}
										}
									}
								}
							}
						}
						activity.uploadTask.onFileDone(baseFolder.getAbsolutePath(), ResultCode.MRET_SUCCESS, total, files == null ? 0 : files.length);
						activity.uploadTask.isCancelled();
					}
				} catch (Exception e) {
					// Errors in the disk scan are printed and reported as a failure unless a more
					// specific result is known.
					e.printStackTrace();
					if( ResultCode.MRET_SUCCESS.getCode() == taskResult ) {
						taskResult = ResultCode.MRET_ERR_FAIL.getCode();
					}
				} finally {
					activity.releaseService();
				}
			}
		} catch (Exception e) {
			// report a failure unless a more specific result is known
			if( ResultCode.MRET_SUCCESS.getCode() == taskResult ) {
				taskResult = ResultCode.MRET_ERR_FAIL.getCode();
			}
		} finally {
			activity.getListHandler().post(
					new TaskResultRunnable(activity, ResultCode.fromCode(taskResult), openMusicPlayer));
		}
	}
}

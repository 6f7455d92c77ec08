package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.ArchiveStore;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.FileTransferTask;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;

/** download a file to a local path */
class DownloadThread extends Thread {

	private String path = "";
	final SFLLocalFSFileListActivity activity;
	private File targetFile = null;

	/** construct a DownloadThread to download a file
	 * 
	 * @param activity - the file list activity
	 * @param srcPath - the source path
	 * @param destPath - the local path to save the file
	 */
	DownloadThread(final SFLLocalFSFileListActivity activity, String srcPath, File destPath) {
		this.activity = activity;
		this.path = TextUtil.nonNullOrDefault(srcPath, "", false);
		this.targetFile = destPath;
	}

	/** implementation of thread */
	@Override
	public void run() {
		try {
			new ValueResponse();
			
			// Once the temp directory holds more than 100000000 bytes, temp files older than 10
			// minutes (10*60*1000 = 600000 ms) are pruned before this download adds more; a clean
			// already in progress is not started again.
			if (100000000L < TempFileManager.getInstance().getTempFilesSize(AppPrefs.getInstance().getTmpDir(activity))) {
				if (!TempFileManager.getInstance().isCleaning()) {
					// 10 minutes past
					TempFileManager.getInstance().cleanOldTempFiles(AppPrefs.getInstance().getTmpDir(activity), 10*60*1000L);
				}
			}
			
			// Overwrite is on, so an existing file at the target path is replaced.
			CancellableRequest transTask = new FileTransferTask(this.activity, path, this.targetFile.getAbsolutePath(), true, ArchiveStore.getInstance());
			((FileTransferTask)transTask).setOverwrite(true);
			transTask.setListener(new PreviewResult(this.activity, null, path, this.targetFile));

			// The task is published under transferLock so other threads reading transferManager see
			// it while it runs.
			synchronized(this.activity.transferLock) {
				this.activity.transferManager = transTask;
			}

			transTask.execute();
			ResultCode.MRET_SUCCESS.getCode();
			((BaseResponse)transTask.getResult()).getResCode();

		} catch (Exception e1) {
			// Any failure reaches the UI handler as an MRET_ERR_FAIL response carrying the
			// exception message, through the same PreviewResult type used as the success listener.
			BaseResponse res1 = new ValueResponse();
			res1.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			res1.setResult(e1.getMessage());

			this.activity.getListHandler().post(new PreviewResult(this.activity, res1, path, this.targetFile));
			return;
		}
	}

}

/*
 * Starts a file listing through a FileListLauncher and reports on it as a BackgroundTask.
 * setParams stores the paths, name, type, filter and mode. execute starts a new launcher with an
 * IntentExtrasSetter that copies the filter and mode into the launch intent. If a launcher is
 * already running, execute only posts the job.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.os.Handler;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.FileListLauncher;
import net.zenvalin.android.client.common.IntentCallback;
import net.zenvalin.response.BaseResponse;

class ServiceCommand extends BackgroundTask {
	@Override
	public ResultCode getJob() {
		// Reports MRET_SUCCESS while running and otherwise the code of the last launcher's result;
		// it reports MRET_ERR_FAIL when there is no launcher or no result yet.
		ResultCode rv = ResultCode.MRET_ERR_FAIL;

		if (isRunning()) {
			rv = ResultCode.MRET_SUCCESS;
		} else if (null != task) {
			BaseResponse result = task.getResult();
			if (null != result) {
				rv = ResultCode.fromCode(result.getResCode());
			}
		}

		return rv;
	}

	FileListLauncher task = null;
	String srcPath = "";
	String dstPath = "";
	String name = "";
	String type = "";
	String filter = null;
	SendType fileHandleMode = null;
	IntentCallback extrasSetter = null;

	void setParams(String srcPath, String dstPath, String name,
			String type, String filter, SendType fileHandleMode) {
		// A null string keeps its previous value, but filter and fileHandleMode are always
		// overwritten, even with null.
		if (null != srcPath) {
			this.srcPath = srcPath;
		}

		if (null != dstPath) {
			this.dstPath = dstPath;
		}

		if (null != name) {
			this.name = name;
		}

		if (null != type) {
			this.type = type;
		}
		
		this.filter = filter;
		this.fileHandleMode = fileHandleMode;
	}

	@Override
	public boolean execute(Handler handler, Context context, Runnable job) {
		boolean rv = false;

		if (null == context) {
			// Without a context nothing can be started.
		} else if (isRunning()) {
			if (null != job) {
				handler.post(job);
			}
			rv = true;
		} else {
			task = new FileListLauncher(handler, context);
			if (null == extrasSetter) {
				// The setter is created once and reused across launchers; it reads this command's
				// fields when each intent is built.
				extrasSetter = new IntentExtrasSetter(this);
			}
			task.setIntentListener(extrasSetter);

			rv = task.startListing(srcPath, dstPath, name,
					type, job);
		}

		return rv;
	}

	@Override
	public boolean isReady() {
		boolean rv = false;

		if (task != null) {
			// Cancels the current launcher and returns what cancel reports; it returns false when
			// there is no launcher.
			rv = task.cancel();
		}

		return rv;
	}
}

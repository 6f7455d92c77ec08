/*
 * Finishes a compress job on the UI side: it closes the request dialog, then on success moves the
 * produced file into the current remote folder with a TransferTask, and on cancel shows a toast
 * naming the file. Any other result only closes the dialog.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.Toast;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.transfer.TransferTask;

class PTPFSCompressResultRunnable implements Runnable {
    final PTPFSCompressThread owner;
	private final ResultCode result;
	private final File file;

	PTPFSCompressResultRunnable(PTPFSCompressThread owner, ResultCode result, File file) {
        this.owner = owner;
		this.result = result;
		this.file = file;
	}

	@Override
	public void run() {
		owner.activity.dismissRequestDialog();
		
		if (ResultCode.MRET_SUCCESS == result) {
			FileQuery path = owner.activity.getCurrentQuery();
			if (null != path) {
				// The remote name is the local file name after MediaUtils.stripPathPrefix, joined
				// to the current folder path.
				String name = MediaUtils.stripPathPrefix(file.getName());
				
				TransferTask move = new TransferTask(owner.activity.getApp(), "", "",
						file.getAbsolutePath(), owner.activity.getApp()
								.getLoginId(),
						TextUtil.defaultIfEmpty(owner.activity.devInfo.getDispName(), owner.activity.devInfo.getDevName()),
						owner.activity.devInfo.getUpId(),
						TextUtil.joinPath(path.getPath(), name), owner.activity.userId, CommandType.MV);
				// run() is called directly, so the move runs on the same thread as this runnable.
				move.run();
			}
		} else if (ResultCode.MRET_ERR_CANCELED == result) {
			String name = MediaUtils.stripPathPrefix(file.getName());
			Resources res = owner.activity.getResources();
			Toast.makeText(
					owner.activity,
					res.getString(R.string.compresscancel_msg_f, name),
					Toast.LENGTH_LONG).show();
		}
	}
}

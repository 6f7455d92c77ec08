/*
 * Shows the end-of-transfer summary for an ExtractTaskAction. It first asks the host to show the
 * remote path under dstKey. If totalCount is positive, the message is a count summary; otherwise
 * it is an error message built from the result holder. That text is shown as a notification and as
 * an alert. An error-details button appears only when some files failed, and with checkFolders set
 * the task id may be queued for a media scan.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.IoUtils;
import app.archive.Protocol;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.MediaScanQueue;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.ResultHolder;

class TransferDoneDialog implements Runnable {
	final ExtractTaskAction owner;
	private final String name;
	private final String fileName;
	private final int count;
	private final ResultHolder result;
	String localPath;
	String remotePath;

	TransferDoneDialog(ExtractTaskAction extractTaskAction, String name, String fileName, int count, ResultHolder result) {
		owner = extractTaskAction;
		this.name = name;
		this.fileName = fileName;
		this.count = count;
		this.result = result;
		// Both paths are copied at construction, so the summary uses the owner's paths as they
		// were at that moment.
		localPath = owner.localPath;
		remotePath = owner.remotePath;

	}

	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {
			String dispName = name;
			// A non-empty fileName gives the multi-file label with count minus one, so 5 shows 4
			// and 0 stays 0. fileName must not be null.
			if (!fileName.isEmpty()) {
				dispName = owner.getHost().getContext().getResources().getString(R.string.multifile_msg_f, fileName, count>0?(count-1):count);
			}

			owner.getHost().showNotice(owner.dstKey, remotePath);

			String msg;
			int msgCode;
			if (0 < owner.totalCount) {
				// Successes are total minus failed minus skipped: a total of 10 with 2 failed and
				// 1 skipped shows 7.
				msg = owner.getHost().getContext().getResources().getString(R.string.transferdone_detail_msg_f, dispName, (owner.totalCount-owner.failCount-owner.skipCount), owner.skipCount, owner.failCount);
				msgCode = R.string.transferdone;
			} else {
				msg = owner.buildErrorMessage(result.result, owner.fileName, owner.remotePath);
				msgCode = R.string.transferfail;
			}

			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(msgCode), msg, true);

			AlertDialog.Builder builder = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(msgCode)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, null);

			// The details button is handled by DoneDialogErrorDetailsListener, which gets this
			// dialog so it can read the stored paths and result.
			if (0 < owner.failCount) {
				builder.setNeutralButton(R.string.errdetails, new DoneDialogErrorDetailsListener(this));
			}

			builder.show();

			// The task id is queued for a media scan only when localPath parses to Protocol.NONE.
			if (owner.checkFolders) {
				Protocol scheme = IoUtils.parseScheme(localPath);
				if (Protocol.NONE == scheme) {
					MediaScanQueue.getInstance().enqueueCode(owner.taskId);
				}
				Protocol destScheme = IoUtils.parseScheme(owner.destinationPath);
				if ((CommandType.MV == owner.commandType) && (	(Protocol.NONE == destScheme) && (destScheme == scheme) )) {
					remotePath.startsWith(owner.fileName);
				}
			}
		}
	}
}

/*
 * Dialog handler that retries a failed transfer from the job history. It follows the same steps as
 * ResumeTransferListener, but passes true as the last TransferTask argument and keeps the stored
 * offset instead of resetting it. The record is saved as unpaused and pending before the task
 * starts, and a failed save or an unsupported command shows an alert.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.transfer.TransferTask;
import net.zenvalin.android.clnt.transfer.AbstractTransferTask;
import net.zenvalin.store.WaitSendInfo;

class RetryTransferListener implements DialogInterface.OnClickListener {
	final SFLJobHistoryActivity activity;
	WaitSendInfo item;
	boolean busy;
	RetryTransferListener(SFLJobHistoryActivity activity,WaitSendInfo item) {
		this.activity = activity;
		this.item = null;
		this.busy = false;

		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog,int which) {
		// The busy flag stops a second click from starting a duplicate retry.
		if(item == null || busy) {
			return;
		}
		
		busy = true;
		short fileId = item.getFileId();
		TransferCommand cmd = new TransferCommand();
		// The stored file name is a command line, and its type decides whether a task can be
		// built.
		cmd.parseLine(item.getFileName());
		boolean isDirOrMultiList = cmd.isDirOrMultiOrList();
		AbstractTransferTask task = null;

		// Only GET, PUT, CP and MV commands that name a single item are retried here.
		if(CommandType.GET==cmd.getType()) {
			if(!isDirOrMultiList) {
				task = new TransferTask(activity.getApp(),
					(short) fileId,true,true);
			}
		}
		else if(CommandType.PUT==cmd.getType()) {
			if(!isDirOrMultiList) {
				task = new TransferTask(activity.getApp(),
					(short) fileId,true,true);
			}
		}
		else if(CommandType.CP==cmd.getType() ||
			CommandType.MV==cmd.getType()) {
			if(!isDirOrMultiList) {
				task = new TransferTask(activity.getApp(),
					(short) fileId,true,true);
			}
		}

		if(null!=task) {
			item.setPaused(false);
			item.setLastResult(ResultCode.MRET_PENDING);

			// The task starts only after the pending state is saved, so store and task agree.
			if(ResultCode.MRET_SUCCESS==activity.taskManager
				.saveRecord(item)) {
				activity.historyAdapter.notifyDataSetChanged();
				task.start();
				busy = false;
				return;
			}
		}
		
		// Shown when no task was built or the record could not be saved.
		new AlertDialog.Builder(activity).setTitle(R.string
			.notify).setMessage(Html.fromHtml(activity
			.getResources().getString(R.string.retry_fail_msg)))
			.setPositiveButton(R.string.ok,null).show();
		busy = false;
	}
}

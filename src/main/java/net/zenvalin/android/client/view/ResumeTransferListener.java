/*
 * Dialog handler that restarts a paused transfer from the job history. It rebuilds a TransferTask
 * from the stored command line, marks the record unpaused and pending with its offset reset, saves
 * the record, and starts the task only if the save succeeds. Otherwise it shows a retry failure
 * alert.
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

class ResumeTransferListener implements DialogInterface.OnClickListener {
	final SFLJobHistoryActivity activity;
	WaitSendInfo item;
	boolean busy;
	ResumeTransferListener(SFLJobHistoryActivity activity,WaitSendInfo item) {
		this.activity = activity;
		this.item = null;
		this.busy = false;
		
		this.item = item;
	}
	
	@Override
	public void onClick(DialogInterface dialog,int which) {
		// busy ignores repeated clicks while one restart is being set up.
		if(item == null || busy) {
			return;
		}
		
		busy = true;
		short fileId = item.getFileId();
		TransferCommand cmd = new TransferCommand();
		// The record's file name field holds a command line, and parsing it gives the command type
		// and whether it covers a directory, several files or a list.
		cmd.parseLine(item.getFileName());
		boolean isDirOrMultiList = cmd.isDirOrMultiOrList();
		AbstractTransferTask task = null;
		
		// Only single-item GET, PUT, CP and MV commands get a task; any other command falls
		// through to the failure alert.
		if(CommandType.GET==cmd.getType()) {
			if(!isDirOrMultiList) {
				task = new TransferTask(activity.getApp(),
					(short) fileId,true,false);
			}
		}
		else if(CommandType.PUT==cmd.getType()) {
			if(!isDirOrMultiList) {
				task = new TransferTask(activity.getApp(),
					(short) fileId,true,false);
			}
		}
		else if(CommandType.CP==cmd.getType() ||
			CommandType.MV==cmd.getType()) {
			if(!isDirOrMultiList) {
				task = new TransferTask(activity.getApp(),
					(short) fileId,true,false);
			}
		}
		
		if(null!=task) {
			if(!isDirOrMultiList) {
				// The offset is reset to 0, so the restarted transfer starts from the beginning of
				// the file.
				item.setOffset(0L);
			}
			
			item.setPaused(false);
			item.setLastResult(ResultCode.MRET_PENDING);
			
			// The record is saved before the task starts, so the list shows the pending state and
			// the task reads the updated record.
			if(ResultCode.MRET_SUCCESS==activity.taskManager
				.saveRecord(item)) {
				activity.historyAdapter.notifyDataSetChanged();
				task.start();
				busy = false;
				return;
			}
		}
		
		// Reached when no task could be built or the save failed.
		new AlertDialog.Builder(activity).setTitle(R.string
			.notify).setMessage(Html.fromHtml(activity
			.getResources().getString(R.string.retry_fail_msg)))
			.setPositiveButton(R.string.ok,null).show();
		busy = false;
	}
}

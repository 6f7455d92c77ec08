/*
 * Dialog button handler that sends one item of a transfer. It needs a positive file id, a positive
 * item index and a DownloadManager. It clears the item's flag and marks it pending, then refreshes
 * the list and starts a TransferJob with the activity's send callback. Unlike
 * ResendConfirmListener, it passes isBack true and keeps the item's stored stats.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.clnt.transfer.TransferJob;

class SendConfirmListener implements DialogInterface.OnClickListener {
	
	final SFLNearDevSendActivity activity;
	int fileId = 0;
	int itemIndex = 0;
	boolean busy = false;
	String fileName = "";
	int flags = 0;
	DownloadManager transfer = null;
	SendSubtaskListAdapter adapter = null;
	
	SendConfirmListener(SFLNearDevSendActivity activity, int fileId, int index, String filename
			, int flags, DownloadManager transfer, SendSubtaskListAdapter adapter) {
		this.activity = activity;
		this.fileId = fileId;
		this.itemIndex = index;
		if (filename != null) { 
			this.fileName = filename;
		}
		this.flags = flags;
		this.transfer = transfer;
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// busy blocks a repeated click during setup and is cleared right after start, so each
		// later click starts a new job.
		if (fileId > 0 && itemIndex > 0 && transfer != null && !busy) { 
			
			busy = true;
			
			int max = itemIndex;
			boolean chainBytes = true;
			boolean isBack = true;
			
			// The cast to short keeps only the low 16 bits of the file id, so ids above 32767
			// wrap.
			TransferJob task = new TransferJob(activity.getApp(), fileName, flags, (short)fileId
					, max, chainBytes, isBack);
			if (task != null) { 
				transfer.setLongFlag(fileId, itemIndex, false, false);
				transfer.setLongResult(fileId, itemIndex, ResultCode.MRET_PENDING);
				if (adapter != null) { 
					adapter.notifyDataSetChanged();
				}
				task.setCallback(activity.sendCallback);
				task.start();
				
				busy = false;
				if (adapter != null) { 
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

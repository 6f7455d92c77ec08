/*
 * Dialog button handler that restarts one item of a transfer. It needs a positive file id, a
 * positive item index and a DownloadManager. It zeroes the item's stored stats, clears its flag
 * and marks it pending, then refreshes the list and starts a TransferJob with the activity's send
 * callback. It differs from SendConfirmListener by resetting the stats and by passing isBack
 * false.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.clnt.transfer.TransferJob;

class ResendConfirmListener implements DialogInterface.OnClickListener {
	
	final SFLNearDevSendActivity activity;
	int fileId = 0;
	int itemIndex = 0;
	boolean busy = false;
	String fileName = "";
	int flags = 0;
	DownloadManager transfer = null;
	SendSubtaskListAdapter adapter = null;
	
	ResendConfirmListener(SFLNearDevSendActivity activity, int fileId, int index, String filename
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
		// busy blocks a second click while the job is being set up. It is cleared right after
		// start, so a later click can launch another job.
		if (fileId > 0 && itemIndex > 0 && transfer != null && !busy) { 
			
			busy = true;
			
			int max = itemIndex;
			boolean chainBytes = true;
			boolean isBack = false;
			
			// The cast keeps only the low 16 bits of the id: a fileId of 70000 becomes 4464.
			TransferJob task = new TransferJob(activity.getApp(), fileName, flags, (short)fileId
							, max, chainBytes, isBack);
			if (task != null) { 
				// The item's counters are zeroed so the list does not show progress left over from
				// the earlier attempt.
				transfer.updateLongStats(fileId, itemIndex, 0l, 0l, false, 0l);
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

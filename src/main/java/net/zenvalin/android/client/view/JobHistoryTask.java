/*
 * Background task that opens the job history screen with an optional status filter and transfer
 * type. It reports success from getJob and is always ready, so callers can run it at any time.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.TransferType;

class JobHistoryTask extends BackgroundTask {
	private ResultCode filter = null;
	private TransferType fileTaskType = TransferType.FILETASK;
	
	@Override
	public ResultCode getJob() {
		return ResultCode.MRET_SUCCESS;
	}
	
	/**
	 * A null type falls back to FILETASK, so the extra sent to the screen is never null.
	 */
	public void configure(ResultCode filter,TransferType type) {
		this.filter = filter;
		fileTaskType = type;
		
		if(null==fileTaskType) {
			fileTaskType = TransferType.FILETASK;
		}
	}
	
	@Override
	public boolean execute(Handler handler,Context context,
		Runnable waitJob) {
		// Without a context no activity can be started, so false tells the caller nothing ran.
		if(null==context) {
			return false;
		}
		// When already running, no second screen is launched, but the wait job is still posted so
		// the caller's follow-up runs.
		if(isRunning()) {
			if(null!=waitJob) {
				// The handler is used only when a wait job is given, so a null handler is allowed
				// only together with a null wait job.
				handler.post(waitJob);
			}
			return true;
		}
		
		Intent intent=new Intent(context,SFLJobHistoryActivity.class);
		// SINGLE_TOP reuses the history screen if it is already on top rather than stacking a
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A missing filter is sent as the INVALID_VALUE code, which the screen can read as "no
		// filter".
		intent.putExtra("FILTER",null==filter ? ResultCode.INVALID_VALUE.getCode() : filter.getCode());
		intent.putExtra("FILETASKTYPE",fileTaskType);
		context.startActivity(intent);
		
		if(null!= waitJob){
			handler.post(waitJob);
		}
		
		return true;
	}
	
	@Override
	public boolean isReady() {
		return true;
	}
}

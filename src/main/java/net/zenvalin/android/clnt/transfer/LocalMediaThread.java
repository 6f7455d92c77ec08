/*
 * Runs a local media scan for one task on its own thread. It loads the task's record, gathers the
 * source paths of the last 100 stored items into the owner's pendingPaths as resume points, and
 * then lets MediaUtils.scanFiles feed entries to a LocalMediaScanner, which stores new items. In
 * its finally block, it clears the owner's active flag and pendingPaths, stores a failure code as
 * the owner's lastResult, and removes the task id from SYNC_IDS.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.Context;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

import java.util.Set;

class LocalMediaThread extends Thread {
	final FolderTransferTask owner;

	private String sourcePath = "";
	private String targetPath = "";
	int taskId = 0;
	private Set skipSet = null;

	private Context context = null;

	LocalMediaThread(
			final FolderTransferTask owner,
			final Context _context,
    		final String sourcePath, 
    		final String targetPath,
			final int taskId,
    		final Set skipSet,
    	boolean dirMapping) {
		super();
		this.owner = owner;
    	this.context = _context;
    	this.sourcePath = TextUtil.nonNullOrDefault(sourcePath, "", true);
        this.targetPath = TextUtil.nonNullOrDefault(targetPath, "", true);
        this.taskId = taskId;
        this.skipSet = skipSet;
	}
	
	@Override
	public void run() {
    	ResultCode scanRet = ResultCode.MRET_SUCCESS;
		WaitSendInfo rinfo = DownloadManager.getInstance().newRecord();
    	ResultCode resCode = ResultCode.MRET_SUCCESS;
    	try {
        	
    		IoUtils.reportMessage(">>>>>>>>>>>>>>>>>>>>LSLocalMediaThread start.......");
    		int retryCount = 0;
    		while (true) {
    			resCode = DownloadManager.getInstance().loadRecord((short) taskId, rinfo);
	    		// A failed load is retried after a 200 ms sleep. Because the counter is checked
	    		// from 0 to 10, loadRecord runs at most 12 times before the failure is kept.
	    		if ((resCode != ResultCode.MRET_SUCCESS) && (retryCount++ <= 10)) {
	    			try {
	    			    Thread.sleep(200);
	    			} catch (Exception e) {
	    			}
	    			if (ResultCode.MRET_SUCCESS != resCode)
	    				continue;
	    		}
	    		break;
    		}
    		
    		if (ResultCode.MRET_SUCCESS == resCode) {

	    		final MessageInfo info = DownloadManager.getInstance().newInfo();
	    		int count = 0;
	    		rinfo.loadPages(0);
	    		count = 0;
	    		// only the last 100 stored entries are used to find the resume point
	    		int scanMaximum = rinfo.getTotalCount()-100;
	        	try {
		    		while( rinfo.fetchNext(info) ) {
		    			if (count++ < scanMaximum) {
		    				continue;
		    			}
		    			// Paths are lower-cased when caseInsensitive is set, matching how the
		    			// scanner looks them up.
		    			if (owner.caseInsensitive) {
		    				owner.pendingPaths.add(info.getPath().toLowerCase());
		    			} else {
		    				owner.pendingPaths.add(info.getPath());
		    			}
		    		}
	        	} finally {
	        		rinfo.releasePages();
	        	}
	    		LocalMediaScanner localMediaScanner = new LocalMediaScanner(this);
	    		localMediaScanner.reset();
	        	boolean ignoreExisting = true;
	    		try {
	    			scanRet = 
	        			MediaUtils.scanFiles(
	        				this.context, this.sourcePath, this.targetPath, 
	        				ignoreExisting, skipSet, localMediaScanner);
	    		} finally {
	    			localMediaScanner.finish();
	    		}
    		} else {
    			// the record could not be loaded
    			scanRet = resCode;
    		}
			
    	} catch (Exception e) {
    		scanRet = ResultCode.MRET_ERR_FAIL;
    	} finally {
    		synchronized (owner.pendingLock) {
    			owner.active = false;
    			owner.pendingPaths.clear();
    			// Success and pending leave lastResult unchanged; any other code, including
    			// MRET_ERR_FAIL from an exception, is recorded.
    			if (ResultCode.MRET_PENDING != scanRet && ResultCode.MRET_SUCCESS != scanRet) {
    				synchronized (owner.resultLock) {
    					owner.lastResult = scanRet;
    				}
    			}
    		}
			synchronized (FolderTransferTask.SYNC_IDS) {
				FolderTransferTask.SYNC_IDS.remove((short)taskId);
			}
    	}
	}
}

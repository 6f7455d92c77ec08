/*
 * Background thread that runs a paged DirectoryListing for the sorter's keyword and path filter,
 * with a FileListCallback as its listener that forwards each page. The running request is
 * published as scanTask under scanLock while execute runs and cleared afterwards. On an exception,
 * a failure response is posted to the search handler. The finally block then posts a
 * PostFetchRunnable to unbind the file service.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileListSorter;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.DirectoryListing;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;

class ShareThread extends Thread {
    final SFLLocalFSSearchResultActivity activity;

	private String path = "";
	private FileListSorter request = null;

	ShareThread(final SFLLocalFSSearchResultActivity activity, String srcPath, FileListSorter listener) {
		this.activity = activity;
		this.path = TextUtil.nonNullOrDefault(srcPath, "", true);
		this.request = listener;
	}
	
	@Override
	public void run() {
    	BaseResponse resSync = null;
        CancellableRequest tmpReq;

    	try {
    		resSync = new ValueResponse();

            int pageSize = AppPrefs.getInstance().getPageSize();

            tmpReq = new DirectoryListing(pageSize, this.request.getKeyword(), this.request.getPathFilter());

            // The listener starts with no response; it only forwards pages through onResult, which
            // posts separate instances.
            tmpReq.setListener(new FileListCallback(activity, null, this.path, this.request));

            synchronized(this.activity.scanLock) {
                this.activity.scanTask = tmpReq;
            }

            // execute runs on this thread, so scanTask stays set until it returns.
            tmpReq.execute();

            synchronized(this.activity.scanLock) {
                this.activity.scanTask = null;
            }

    	} catch (Exception e1) {
    		// This failure callback's run() takes its error branch: it logs, closes the request
    		// dialog and ends the search, so its null sorter is never used.
    		resSync = new ValueResponse();
    		resSync.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
    		resSync.setResult(e1.getMessage());

            this.activity.getSearchHandler().post(new FileListCallback(activity, resSync, this.path, null));
    		
    		return;
    	} finally {
            // Runs after the return too, so the service is unbound on success and failure. Posted
            // after the error callback, it runs after it on handler.
            synchronized(this.activity.scanLock) {
                this.activity.scanTask = null;
            }
            this.activity.getSearchHandler().post(new PostFetchRunnable(this));
    	}
    }

}

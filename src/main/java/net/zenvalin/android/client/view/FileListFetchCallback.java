/*
 * Acts both as the listener for a FileSearch command and as the UI-thread runnable that applies
 * its result. On the worker thread, onResult copies each non-pending DirectoryListResponse into
 * the Android response type, tags directory entries with stored location ids, and posts a new
 * instance carrying that copy. On the UI thread, run feeds the entries into the FileListSorter and
 * refreshes the adapter. On failure it shows a toast or logs, then ends the search.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.Toast;

import java.util.List;

import app.archive.IoUtils;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileListSorter;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DirectoryListResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.FileType;

//--------------------------------------------------------------------
//
// sub task when file list is received asynchronously
//
class FileListFetchCallback implements Runnable, ResultListener {

	//---------------------------------------------
	// data
	final SFLPTPFSSearchResultActivity activity;
	/**
	 * Null in the instance used as listener. Posted instances carry the copied or failed response,
	 * and run must only be called on those.
	 */
	BaseResponse result = null;
	FileListSorter callback = null;
	String path = "";
	
	//---------------------------------------------
	FileListFetchCallback(SFLPTPFSSearchResultActivity act, BaseResponse res, String path, FileListSorter callback) {
		activity = act;
		result = res;
		this.callback = callback;
		this.path = path; 
	}
	
	//---------------------------------------------
	// copy a received file list and hand it to the UI thread
	//
	@Override
	public ResultCode onResult(NameFilter res) {
		if (res != null && (res instanceof DirectoryListResponse)) {
			DirectoryListResponse list = (DirectoryListResponse)res;
			// Pending replies are skipped so only final replies reach the UI; the method returns
			// MRET_SUCCESS either way.
			if (ResultCode.MRET_PENDING.getCode() != list.getResCode()) {
				net.zenvalin.android.response.DirectoryListResponse listing = new net.zenvalin.android.response.DirectoryListResponse();
				// Fields are copied one by one into the android-side response type, which run
				// checks for with instanceof.
				listing.setList(list.takeList());
				listing.setDirPath(list.getDirPath());
				listing.setFreeBytes(list.getFreeBytes());
				listing.setTotalBytes(list.getTotalBytes());
				listing.setLength(list.getLength());
				listing.setResCode(list.getResCode());
				listing.setResult(list.getResult());
				listing.setStart(list.getStart());
				listing.setTotalCnt(list.getTotalCnt());
				
				// set location IDs for directories
				List<FileEntryResponse> holder = listing.getList();
				for (FileEntryResponse fer : holder) {
					if (fer instanceof DirectoryEntryResponse) {
						DirectoryEntryResponse dfer = (DirectoryEntryResponse)fer;
						// Only directory entries get a bookmark position. It is looked up under the
						// same key addFileRecord stores: account, search root, device and name.
						if (FileType.TYPE_DIR == dfer.getState()) {
						    dfer.setPosition(StorageLocations.getInstance().lookupId(activity.getApp().getAccountId(), activity.getSearchRoot(), activity.getKeywordText(), dfer.getName()));
						}
					}
				}
				// A fresh instance is posted for each reply, so every UI update carries its own
				// result with the same path and sorter.
				activity.getHandler().post(new FileListFetchCallback(activity, listing, path, callback));
			}
		}
		return ResultCode.MRET_SUCCESS; 
	}
	
	//------------------------------------------------------------
	// have this code executed on the UI thread (to modify UI)
	//
	@Override
	public void run() {
		// Only success with a non-empty list adds entries and refreshes. A success with an empty
		// list or another response type falls through without hiding progress or calling
		// onSearchDone.
		if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode()) {
			if (result instanceof net.zenvalin.android.response.DirectoryListResponse) {
				net.zenvalin.android.response.DirectoryListResponse listing = (net.zenvalin.android.response.DirectoryListResponse)result;
				// Follows the listing's case-insensitive file system flag, and is set even when
				// the list is empty or there is no sorter.
				activity.multiSelectLocked = listing.isNoCaseFileSystem();
				if (callback != null && (listing.getList() != null) && (listing.getList().size() > 0)) {
					List<FileEntryResponse> holder = listing.getList();
					for (FileEntryResponse fer : holder) {
						// Each entry is paired with the requested path before being inserted in
						// sorted order.
						callback.addSorted(new NamedTarget(path, fer));
					}
					activity.refreshAdapter();
					return;
				}
			}
		}
		else {
			// A cancel is only logged, the same as any unlisted code. Peer-not-found and
			// server-disabled each show a long toast instead.
			if (ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
				IoUtils.reportMessage(">>>> fail to fetch file list : " + result.getResCode() + ", " + result.getResult());
			}
			else if (ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result.getResCode()) {
				Resources r = activity.getResources();
				Toast.makeText(activity, r.getString(R.string.device_notconnected_msg), 
						Toast.LENGTH_LONG).show();
			}
			else if (ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == result.getResCode()) {
				Resources r = activity.getResources();
				Toast.makeText(activity, r.getString(R.string.zenvalin_file_server_disabled_msg), 
						Toast.LENGTH_LONG).show();
			}
			else {
				IoUtils.reportMessage(">>>> fail to fetch file list : " + result.getResCode() + ", " + result.getResult());
			}
			// Every failure path ends the search here.
			activity.hideSearchProgress();
			activity.onSearchDone();
		}
	}
}

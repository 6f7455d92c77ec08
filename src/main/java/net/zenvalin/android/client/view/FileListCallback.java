/*
 * Carries directory-listing pages from a background request to the search handler. One instance,
 * built with a null response, is registered as the request's ResultListener. Its onResult skips
 * pending pages, copies each finished page, marks the directory entries as shared or not through
 * the file service, and posts a new instance holding the copy. That instance's run() adds each
 * entry, tagged with the path, to the FileListSorter and refreshes the adapter on success. On any
 * other code, run() logs the failure, closes the request dialog and ends the search.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.List;

import app.archive.IoUtils;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileListSorter;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.FileType;

/** FileList callback for directory listing responses, with shared flag of directories */

class FileListCallback implements Runnable, ResultListener {
	final SFLLocalFSSearchResultActivity activity;
	/**
	 * Null in the instance used as a request listener; only instances posted to handler carry a
	 * response for run().
	 */
	BaseResponse response = null;
	FileListSorter listener = null;

	String path = "";

	FileListCallback(final SFLLocalFSSearchResultActivity activity, BaseResponse res, String path, FileListSorter listener) {
		this.activity = activity;
		this.response = res;
		this.listener = listener;
		this.path = path;
	}

	/** need implement ResultListener */
	@Override
	public ResultCode onResult(NameFilter res) {
		// Runs on the request's thread. Each finished page is copied, its directories are flagged
		// as shared or not, and a new callback carrying the copy is posted to handler.
		ResultCode resultCode = ResultCode.MRET_SUCCESS;

		// A response of any other type falls through: success is returned and nothing is posted.
		if (res instanceof DirectoryListResponse) {
			DirectoryListResponse reply = (DirectoryListResponse)res;
			// A pending page is not forwarded. Only a non-pending code, whether success or
			// failure, produces a posted callback.
			if (ResultCode.MRET_PENDING.getCode() == reply.getResCode()) {
				resultCode = ResultCode.MRET_SUCCESS;
			} else {
				// The copy is an DirectoryListResponse because run() ignores any other
				// response type.
				DirectoryListResponse resClone = new DirectoryListResponse();
				resClone.setList(reply.takeList());
				resClone.setDirPath(reply.getDirPath());
				resClone.setFreeBytes(reply.getFreeBytes());
				resClone.setJobId(reply.getJobId());
				resClone.setLength(reply.getLength());
				resClone.setResCode(reply.getResCode());
				resClone.setResult(reply.getResult());
				resClone.setStart(reply.getStart());
				resClone.setTotalCnt(reply.getTotalCnt());

				// If no service is returned, the share flags are left unset and the page is still
				// posted.
				final IPTPFileSvrService fileService = this.activity.waitForFileService();

				if (null != fileService) {
					try {
						List list = resClone.getList();
						List<Integer> dirIndexes = new ArrayList<Integer>();

						// The first pass collects the list positions of directory entries. For
						// example, a page of file, dir, file, dir gives dirIndexes [1, 3].
						for (int idx = 0; idx < list.size(); idx++) {
							DirectoryEntryResponse fobj = (DirectoryEntryResponse)list.get(idx);
							if (null != fobj && FileType.TYPE_DIR == fobj.getState()) {
								dirIndexes.add(idx);
							}
						}

						// dirs and infos are parallel arrays: slot i holds the name and share flag
						// of the entry at dirIndexes[i]. infos starts all false, so an entry left
						// unset counts as not shared.
						String[] dirs = new String[dirIndexes.size()];
						boolean[] infos = new boolean[dirIndexes.size()];

						for (int idx = 0; idx < dirs.length; idx++) {
							infos[idx] = false;
							int listIdx = dirIndexes.get(idx);

							if (listIdx >= 0 && listIdx < list.size()) {
								DirectoryEntryResponse fobj1 = (DirectoryEntryResponse)list.get(listIdx);
								if (null != fobj1)
									dirs[idx] = fobj1.getName();
							}
						}

						// The share flags are read back from infos after this call.
						fileService.checkFiles(dirs, infos);

						// The second pass writes each flag back to its entry. With dirIndexes [1,
						// 3], infos[0] goes to entry 1 and infos[1] goes to entry 3.
						for (int idx = 0; idx < infos.length; idx++) {
							int listIdx = dirIndexes.get(idx);

							if (listIdx >= 0 && listIdx < list.size()) {
								DirectoryEntryResponse fobj2 = (DirectoryEntryResponse)list.get(listIdx);
								if (null != fobj2)
									fobj2.setShare(infos[idx]);
							}
						}

					} catch (Exception e) {
						// ignore any exception to silently fail
					}
				}

				// Posted whether or not the flags were set, since any exception inside the
				// flagging block is swallowed.
				this.activity.getSearchHandler().post(new FileListCallback(this.activity, resClone, this.path, this.listener));
			}
		}

		return resultCode;
	}

	@Override
	public void run() {
		// all UI update are in here
		if (ResultCode.MRET_SUCCESS.getCode() == this.response.getResCode()) {
			if (this.response instanceof DirectoryListResponse) {
				DirectoryListResponse listRes = (DirectoryListResponse)this.response;

				// A null sorter, or a null or empty list, skips both the adds and the adapter
				// refresh.
				if (null != this.listener && null != listRes.getList() && listRes.getList().size() > 0) {
					for (FileEntryResponse obj : (List<FileEntryResponse>)listRes.getList()) {
						this.listener.addSorted(new NamedTarget(this.path, obj));
					}

					this.activity.refreshAdapter();
				}
			}
		} else {
			if (ResultCode.MRET_ERR_CANCELED.getCode() == this.response.getResCode()) {
				IoUtils.reportMessage(">>>> fail to fetch file list : " + this.response.getResCode() + ", " + this.response.getResult());
			} else {
				IoUtils.reportMessage(">>>> fail to fetch file list : " + this.response.getResCode() + ", " + this.response.getResult());
			}

			// Any non-success code, including cancel, closes the dialog and ends the search here.
			this.activity.dismissRequestDialog();

			this.activity.onSearchDone();
		}
	}
}

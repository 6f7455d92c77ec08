/*
 * Runs on its own thread, blocks on each delete task in turn and reports back only through
 * DeleteResult runnables posted to the activity's list handler. Each task gets a DeleteResult as
 * its listener for per-task alerts, and the activity's transferManager is pointed at the running
 * task. The finally block always posts a last DeleteResult that resets the fetch state. When a
 * delete succeeded or was canceled, that DeleteResult also reloads the current folder.
 */
package net.zenvalin.android.client.view;

import java.util.HashSet;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.DeletePathTask;
import net.zenvalin.android.clnt.command.DeleteFilesTask;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.Subtask;

/**
 * Deletes the selected entries under the current folder. A recursive or multi-entry selection goes
 * through one DeleteFilesTask with a name filter; a single entry goes through
 * DeletePathTask.
 */
class DeleteThread extends Thread {
	final SFLLocalFSFileListActivity activity;
	/*package*/ DeleteThread(SFLLocalFSFileListActivity requestSFLLocalFSFileListActivity,
			List list, boolean recursive, boolean showFinish){
		this.activity = requestSFLLocalFSFileListActivity;
		this.files = list;
		this.recursive = recursive;
		this.flag = showFinish;
	}

	private List files = null;
	private boolean recursive = false;
	private boolean flag = false;

	@Override
	public void run() {
		// Path named in alerts: the current folder for a multi-entry delete, the entry's full path
		// for a single one, and empty if neither route set it.
		String dtlist = "";
		boolean multiple = false;
		boolean refresh = false;
		try{
			FileQuery root = activity.getCurrentQuery();
			if(root == null || files == null){
				return;
			}
			// For example, two selected files take the filter route, and so does one entry with
			// recursive set; one file without recursive takes the per-entry loop.
			if(this.recursive || files.size() > 1){
				multiple = true;
				dtlist = root.getPath();
			}
			if(multiple){
				HashSet<String> filters = new HashSet<String>();
				for(int i = 0; null != files && i < files.size(); ++i){
					filters.add(((Subtask) files.get(i)).getName());
				}
				DeleteFilesTask task = new DeleteFilesTask(
						activity, root.getPath(), activity.waitForService());
				// flag is the showFinish value passed to the constructor.
				task.setFilter(this.recursive, flag, filters);
				task.setResultListener(new DeleteResult(activity, null,
						dtlist, false, false, false, true));

				// Stored under transferLock so other threads holding the lock see the current task.
				synchronized (activity.transferLock) {
					activity.transferManager = task;
				}
				task.execute();
				BaseResponse response = (BaseResponse) task.getResult();
				// Success and cancel both make the final DeleteResult reload the folder; any other
				// code leaves the list as it is.
				if(ResultCode.MRET_SUCCESS.getCode() == response.getResCode() || ResultCode.MRET_ERR_CANCELED.getCode() == response.getResCode()){
					refresh = true;
				}
			}else{
				// This branch is reached only with zero or one entry, so the loop runs at most
				// once; an empty list posts only the final refresh.
				for(int i = 0; null != files && i < files.size(); ++i){
					Subtask subject = (Subtask)files.get(i);
					dtlist = TextUtil.joinPath(root.getPath(), subject.getName());
					boolean isFolder =  FileType.TYPE_DIR == subject.getState();
					IPTPFileSvrService service = activity.waitForService();
					// A folder that the service reports as cached is not deleted: an
					// MRET_ERR_SHARED_DIR alert is posted and the loop stops.
					if(isFolder && null != service
							&& service.isCached(dtlist)){
						BaseResponse result = new ValueResponse();
						result.setResCode(ResultCode.MRET_ERR_SHARED_DIR
							.getCode());
						activity.getListHandler().post(
								new DeleteResult(activity, result,
										dtlist, false, false, false, false));
						break;
					}
					boolean isTrue = true;
					// The listener receives isFolder as its notifyUser flag, which is passed on
					// when DeleteResult asks for the error message.
					DeletePathTask task = new DeletePathTask(activity, dtlist, true, isTrue, false, false, service);
					task.setResultListener(new DeleteResult(activity,
							null, dtlist, false, false, isFolder, false));

					synchronized (activity.transferLock) {
						activity.transferManager = task;
					}
					task.execute();
					BaseResponse response = (BaseResponse) task.getResult();
					if (ResultCode.MRET_SUCCESS.getCode() == response
						.getResCode()
						|| ResultCode.MRET_ERR_CANCELED.getCode() == response
						.getResCode()) {
							refresh = true;
					}
				}
			}
		}catch (Exception e){
			// Posted with multiple so the alert wording matches the route taken; the refresh
			// posted in finally still follows.
			BaseResponse result = new ValueResponse();
			result.setResCode(ResultCode.MRET_ERR_FAIL
					.getCode());
			result.setResult(e.getMessage());
			activity.getListHandler().post(
					new DeleteResult(activity, result, dtlist,
							false, false, false, multiple));
		}finally{
			activity.getListHandler().post(
				new DeleteResult(activity, null, dtlist, true, refresh, false,multiple));
		}
	}
}

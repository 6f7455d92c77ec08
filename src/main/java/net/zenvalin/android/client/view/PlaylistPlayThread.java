/*
 * Queues the audio files of a list on a background thread and reports through a
 * PlayMusicResultRunnable posted to the search handler. The service is bound with
 * bindAndWaitService before queuing and released in an inner finally, so every path past a
 * successful bind releases it. The outer finally posts the result even after an early return, such
 * as a null list or a failed bind.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

class PlaylistPlayThread extends Thread {
	
	final SFLLocalFSSearchResultActivity activity;
	
	private List fileList = null;
	private boolean openPlayer = true;
	
	PlaylistPlayThread(SFLLocalFSSearchResultActivity activity, List fileList, boolean openPlayer) {
		super();
		this.activity = activity;
		this.fileList = fileList;
		this.openPlayer = openPlayer;
	}
	
	public void run() {
		int ret = ResultCode.MRET_SUCCESS.getCode();
		boolean queueOK = false;
		try {
			if(fileList == null) {
				ret = ResultCode.MRET_ERR_INVALID_STATE.getCode();
				return;
			}
			ResultCode resCode = activity.bindAndWaitService(openPlayer);
			if(ResultCode.MRET_SUCCESS != resCode) {
				ret = resCode.getCode();
				return;
			}
			
			try {
				for(int i=0; i<fileList.size(); i++) {
					FileEntryResponse target = (FileEntryResponse)fileList.get(i);
					if(target != null) {
						// Null entries, directories and names that FileUtils.isAudioFile rejects
						// are skipped.
						if(FileType.TYPE_DIR != target.getState()) {
							String itemName = target.getName();
							if(FileUtils.isAudioFile(target.getName())) {
								ResultCode cmdResCode = activity.queueTaskItem(itemName);
								// A cancel stops the loop at once. An already-queued item counts
								// as queued and resets ret to success, clearing any earlier error.
								// Other failures are kept only if no error was recorded yet.
								if(ResultCode.MRET_SUCCESS == cmdResCode) {
									queueOK = true;
								} else if(ResultCode.MRET_ERR_CANCELED == cmdResCode) {
									ret = cmdResCode.getCode();
									return;
								} else if (ResultCode.MRET_ERR_EXIST_ALREADY == cmdResCode) {
									queueOK = true;
									ret = ResultCode.MRET_SUCCESS.getCode();
								} else if(ret == ResultCode.MRET_SUCCESS.getCode()) {
									ret = cmdResCode.getCode();
								}
							}
						}
					}
				}
			} finally {
				activity.releaseService();
			}
		} catch(Exception e) {
			if(ret == ResultCode.MRET_SUCCESS.getCode()) {
				ret = ResultCode.MRET_ERR_FAIL.getCode();
			}
		} finally {
			activity.getSearchHandler().post(new PlayMusicResultRunnable(activity, ResultCode.fromCode(ret), queueOK));
		}
	}
}

/*
 * Records the owner's task id against its media entry. The entry is queried from ClientSession,
 * then deserialized and processed. If all three steps succeed, a dirty entry gets the id added to
 * its stored list; any other entry gets the id as its level and is written back. If any step
 * fails, nothing is stored.
 */
package net.zenvalin.android.clnt.transfer;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.client.common.FileInfo;
import net.zenvalin.android.client.common.FileMessage;
import net.zenvalin.store.StringHolder;

/**
 * @brief Runnable for storing the list of sub-tasks
 */
class TaskListUpdater implements Runnable {
	final ExtractTaskAction owner;

	TaskListUpdater(ExtractTaskAction extractTaskAction) {
		owner = extractTaskAction;
	}

	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run() {
		StringHolder data = new StringHolder();
		StringHolder path = new StringHolder();
		FileInfo info = new FileMessage();
		// The && chain stops at the first failing step, so each later step only sees data that the
		// earlier steps filled in successfully.
		if ( (ResultCode.MRET_SUCCESS == ClientSession.getInstance().queryEntry(owner.mediaId, data, path)) &&
				(ResultCode.MRET_SUCCESS == info.deserialize(data.text)) &&
				(ResultCode.MRET_SUCCESS == info.processInput(path.text, true))) {
			info.setReadOnly(true);

			if (info.isDirty()) {

				List subFolderList = new ArrayList();

				ClientSession.getInstance().loadList(owner.mediaId, subFolderList);
				// The contains check keeps the stored list free of duplicates, so a task id is
				// added only once however often this runs.
				if (!subFolderList.contains(owner.taskId)) {
					subFolderList.add(Integer.valueOf(owner.taskId));
				}
				ClientSession.getInstance().storeList(owner.mediaId, subFolderList);

			} else {
				// The entry is re-serialized after the level is set, and the result is written
				// under the same path it was read from.
				info.setLevel(owner.taskId);
				data.text = info.serialize();

				ClientSession.getInstance().updateEntry(owner.mediaId, data.text, path.text);
			}

		}
	}
}

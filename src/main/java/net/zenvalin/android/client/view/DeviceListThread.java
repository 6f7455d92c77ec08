/*
 * Background thread that takes the current FileOperation from TaskHolder, fills a path list
 * through MediaUtils.collectFilesByList, and hands that list to a RefreshListRunnable on the UI
 * thread.
 */
package net.zenvalin.android.client.view;

import java.util.LinkedList;

import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.TaskHolder;

class DeviceListThread extends Thread {

	final PasteDrawerOpenListener listener;

	DeviceListThread(PasteDrawerOpenListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {

		FileOperation op = TaskHolder.getInstance().getTask();
		LinkedList path = new LinkedList();

		try {

			MediaUtils.collectFilesByList(this.listener.activity,
					op.getName(), op.getDescription(), true,
					1000, op.getItems(), path);

		} catch (Exception ex) {

			ex.printStackTrace();

		} finally {

			// This runs in finally, so a failure, even a null task, still refreshes the UI with a
			// partial or empty list.
			this.listener.activity.runOnUiThread(new RefreshListRunnable(this, path));

		}

	}

}

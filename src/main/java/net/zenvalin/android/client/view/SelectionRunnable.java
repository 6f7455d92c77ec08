/*
 * Runnable that moves the activity's current list or grid to a stored position. The position
 * starts at 0 and is set through setPosition before the runnable is posted.
 */
package net.zenvalin.android.client.view;

import android.widget.GridView;
import android.widget.ListView;

/**
 * @class	SelectionRunnable
 * @brief	목록 선택 위치 설정 Runnable
 */
class SelectionRunnable implements Runnable {
	final SFLBaseFileListActivity activity;
	int position;

	SelectionRunnable(SFLBaseFileListActivity activity) {
		this.activity = activity;
		position = 0;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public void run() {
		// Does nothing while the adapter is missing or is restoring a position, so the two never
		// set the scroll position at once.
		if ((null != ((SFLBaseFileListActivity) activity).adapter)
			&& !((SFLBaseFileListActivity) activity).adapter.isRestoringPosition()) {
			// Only ListView and GridView content is moved; any other content view is left alone.
			if (activity.getCurrentContentView() instanceof ListView) {
				((ListView) activity.getCurrentContentView()).setSelection(position);
			} else if (activity.getCurrentContentView() instanceof GridView) {
				((GridView) activity.getCurrentContentView()).setSelection(position);
			}
		}
	}
}

/*
 * Dialog handler that passes the captured selection and checked flag to processList on every
 * click, whichever button was pressed.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import java.util.List;

class PTPFSDeleteConfirmListener implements DialogInterface.OnClickListener {
    final SFLPTPFSFileListActivity activity;
	private final List selection;
	private final boolean checked;

	PTPFSDeleteConfirmListener(SFLPTPFSFileListActivity activity, List selection, boolean checked) {
        this.activity = activity;
		this.selection = selection;
		this.checked = checked;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.processList(selection, checked);
	}
}

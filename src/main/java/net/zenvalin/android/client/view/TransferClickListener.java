/*
 * Confirms an extraction: on click it resolves the target folder from the dialog input, refuses an
 * existing subfolder, dismisses the dialog and starts an uncompress task for the first listed
 * item.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import java.io.File;
import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.UncompressDialog;
import net.zenvalin.store.Subtask;

class TransferClickListener implements View.OnClickListener {
	String itemName = "";
	String folderPath = "";
	UncompressDialog item = null;
	final SFLLocalFSFileListActivity activity;
	List items = null;

	TransferClickListener(SFLLocalFSFileListActivity localFSFileListActivity) {
		activity = localFSFileListActivity; 
	}
	
	void configure(String zName, List zItems, String targetPath, UncompressDialog item) {
		this.itemName = TextUtil.nonNullOrDefault(zName, "", true);
		this.folderPath = TextUtil.nonNullOrDefault(targetPath, "", true);
		this.item = item;
		this.items = zItems;
	}
	
	@Override
	public void onClick(View arg0) {
		// Nothing happens unless configure() supplied a dialog, a non-empty target path and at
		// least one item.
		if( item != null && itemName != null && folderPath != null && !folderPath.isEmpty() && items != null && items.size() > 0) {
			File target = null;
			String folderName = item.getInputText();
			// Empty input extracts straight into folderPath with no existence check; otherwise the
			// input names a subfolder that must not exist yet, and the alert leaves the dialog
			// open.
			if( folderName == null || folderName.isEmpty() ) {
				target = new File(folderPath);
			} else {
				folderName = TextUtil.toUnixSeparators(folderName);
				target = new File(folderPath, folderName);
				if( target.exists() ) {
					Resources res = activity.getResources();
					String title = res.getString(R.string.notify);
					String msg = res.getString(R.string.folderexistalready_msg_f, target.getAbsolutePath());
					activity.showAlert(title, msg, 0, true);
					return;
				}
			}
			try {
				// The dialog is dismissed first, so an exception from startUncompressTask() is
				// only printed.
				item.dismiss();
				activity.startUncompressTask(itemName, (Subtask)items.get(0), target.getAbsolutePath(), false, item.getPath());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

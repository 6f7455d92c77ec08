/*
 * Confirms creation of a zip archive: on click it validates the name typed into the dialog, adds a
 * .zip suffix, checks that the file is new in targetDir, then closes the dialog and starts a ZIP
 * copy task with the configured source, base path, items and recursion flag.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import java.io.File;
import java.util.List;

import app.archive.ArchiveType;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.PathInputDialog;

class ZipClickListener implements View.OnClickListener {
	String sourcePath = "";
	String basePath = "";
	List items = null;
	boolean recursive = false;
	String targetDir = "";
	PathInputDialog nameDialog = null;
	final SFLLocalFSFileListActivity activity;
	
	ZipClickListener(SFLLocalFSFileListActivity localFSFileListActivity) {
		activity = localFSFileListActivity; 
	}

	void configure(String srcPath, String basePath, List items,
			boolean recursive, String targetDir, PathInputDialog nameDialog) {
		this.sourcePath = TextUtil.nonNullOrDefault(srcPath, "", true);
		this.basePath = TextUtil.nonNullOrDefault(basePath, "", true);
		this.nameDialog = nameDialog;
		this.items = items;
		this.recursive = recursive;
		this.targetDir = TextUtil.nonNullOrDefault(targetDir, "", true);
	}

	@Override
	public void onClick(View v) {
		// Clicks before configure() supplies a dialog and an item list do nothing.
		if( nameDialog != null && items != null ) {
			String zipName = nameDialog.getPath();
			// An empty name or an existing target shows an alert and keeps the dialog open; alerts
			// are skipped when getResources() returns null.
			if( zipName.isEmpty() ) {
				Resources res = activity.getResources();
				if( res != null ) {
					String title = res.getString(R.string.notify);
					String msg = res.getString(R.string.compresspath_msg);
					activity.showAlert(title, msg, 0, true);
				}
			} else {
				// The suffix check is case-sensitive, so "a.ZIP" becomes "a.ZIP.zip" while "a"
				// becomes "a.zip".
				if( !zipName.endsWith(".zip") ) {
					zipName += ".zip";
				}
				File targetFile = new File(targetDir, zipName);
				if( targetFile.exists() ) {
					Resources res = activity.getResources();
					if( res != null ) {
						String title = res.getString(R.string.notify);
						String msg = res.getString(R.string.fileexistalready_msg_f, targetFile.getName());
						activity.showAlert(title, msg, 0, true);
					}
				} else {
					// good to go, start the zip task
					nameDialog.dismiss();
					activity.startCopyTask(ArchiveType.ZIP, sourcePath, basePath, items, recursive,  targetFile, null);
				}
			}
		}
	}
}

package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import java.io.File;

import net.zenvalin.android.client.common.AppPrefs;

class MobileDownloadConfirmListener implements DialogInterface.OnClickListener {
    final SFLPTPFSFileListActivity activity;
	private final String path;
	private final File file;
	private final long size;
	private final boolean recursive;
	private final boolean overwrite;
	
	MobileDownloadConfirmListener(SFLPTPFSFileListActivity activity, String path, File file, long size, boolean recursive, boolean overwrite) {
        this.activity = activity;
		this.path = path;
		this.file = file;
		this.size = size;
		this.recursive = recursive;
		this.overwrite = overwrite;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// Confirming turns the mobile-network preference on for later transfers too, not only this
		// download. The download still goes through the mobile-network size check.
		AppPrefs.getInstance().setUseMobileNetwork(true);
				
		activity.startDownload(path, file, size, recursive, overwrite);
	}
}

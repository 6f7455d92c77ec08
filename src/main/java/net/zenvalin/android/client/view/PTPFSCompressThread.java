package net.zenvalin.android.client.view;

import java.io.File;
import java.util.List;

import app.archive.ArchiveType;
import app.archive.ResultCode;

/**
 * Compresses the pasted local files of a remote folder list into a local archive; the result
 * (PTPFSCompressResultRunnable) moves the archive into the remote folder shown. The compressing is
 * CompressThread's, with this screen's progress listener; the local list screen that
 * CompressThread holds stays null here.
 */
class PTPFSCompressThread extends CompressThread {
	final SFLPTPFSFileListActivity activity;

	PTPFSCompressThread(final SFLPTPFSFileListActivity activity,
			            final String basePath,
			            final String selectedName,
			            final boolean compress,
			            final List items,
			            final ArchiveType archiveType,
			            final File target,
			            final String encoding
			            ){
		super(null, basePath, selectedName, compress, items, archiveType, target, encoding);
		this.activity = activity;
	}

	@Override
	public void run() {
		ResultCode result = compress(activity, activity.multiSelectListener);
		activity.getListHandler().post(new PTPFSCompressResultRunnable(this, result, target));
	}
}

package net.zenvalin.android.client.view;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.store.Subtask;

/**
 * Compresses the pasted local files of a remote folder list into a local archive; the result
 * (CompressResultRunnable2) moves the archive into the remote folder shown.
 */
class FileTransferThread2 extends Thread {
	final SFLPTPFSFileListActivity activity;
	private final String basePath;
	private final String selectedName;
	private final boolean compress;
	private final List items;
	private final ArchiveType archiveType;
	private final File target;
	private final String encoding;

	FileTransferThread2(final SFLPTPFSFileListActivity activity,
			            final String basePath,
			            final String selectedName,
			            final boolean compress,
			            final List items,
			            final ArchiveType archiveType,
			            final File target,
			            final String encoding
			            ){
		super();
		this.activity = activity;
		this.basePath = basePath;
		this.selectedName = selectedName;
		this.compress = compress;
		this.items = items;
		this.archiveType = archiveType;
		this.target = target;
		this.encoding = encoding;
	}

	@Override
	public void run() {
		ResultCode result;
		final boolean bEmpty = basePath.isEmpty();
		// With compress set and either a selected name or a base path, items become a path set.
		// Otherwise they become File objects.
		if(((null != selectedName && !selectedName.isEmpty()) || !bEmpty) && compress){
			Set<String> paths = new HashSet<String>();
			// Every item must be a Subtask, or the cast throws.
			for(final Object object : items){
				paths.add(((Subtask)object).getName());
			}

			// A non-empty selected name takes precedence over basePath.
			if(null != selectedName && !selectedName.isEmpty()){
				result = MediaUtils.packSelectedFiles(activity,
						archiveType,
						selectedName,
						basePath,
						paths,
						target,
						activity.getContextHelper(),
						encoding,
						true,
						activity.multiSelectListener);
			}
			else{
				result = ArchiveUtils.compressDirectory(
						archiveType,
						new File(basePath),
						paths,
						true,
						target,
						activity.getContextHelper(),
						encoding,
						true,
						activity.multiSelectListener);
			}
		}
		else{
			final File[] files = new File[items.size()];
			int index = 0;
			for(final Object object : items){
				final Subtask item = (Subtask)object;
				// Names are joined to basePath only when basePath is set and there is no selected
				// name.
				if(!bEmpty && (null == selectedName || selectedName.isEmpty())){
					files[index++] = new File(basePath, item.getName());
				}
				else{
					files[index++] = new File(item.getName());
				}
			}

			result = ArchiveUtils.compressFiles(
					archiveType,
					files,
					target,
					activity.getContextHelper(),
					encoding,
					true,
					activity.multiSelectListener);
		}

		activity.getHandler2().post(new CompressResultRunnable2(this, result, target));
	}
}

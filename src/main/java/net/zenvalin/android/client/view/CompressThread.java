/*
 * Packs a list of Subtask entries into an archive file on a background thread, then posts a
 * CompressResultRunnable for the target to the activity's list handler. run calls compress with
 * the activity's downloadTask as the progress listener, and compress picks one of three archive
 * calls from basePath, selectedName and the compress flag. Every entry of items is cast to Subtask
 * without a check, so each one must be a Subtask.
 */
package net.zenvalin.android.client.view;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import app.archive.TransferListener;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.store.Subtask;

/**
 * Compression file list
 */
class CompressThread extends Thread{
	final SFLLocalFSFileListActivity activity;
	private final String basePath;
	private final String selectedName;
	private final boolean compress;
	private final List items;
	private final ArchiveType archiveType;
	final File target;
	private final String encoding;
	
	/**
	 * Compressor routine instance
	 */
	CompressThread(final SFLLocalFSFileListActivity activity,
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
		compress(activity, activity.downloadTask);
		// The result is posted on handler after either branch, always with the same target.
		activity.getListHandler().post(new CompressResultRunnable(this, target));
	}

	/**
	 * Compresses the items into target with the screen's file helper, reporting progress to
	 * listener; PTPFSCompressThread runs it for a remote folder list.
	 */
	ResultCode compress(final SFLBaseExplorerActivity screen, final TransferListener listener) {
		// compress items
		final boolean bEmpty = basePath.isEmpty(); 
		// The archive-call branch runs only when compress is set and selectedName or basePath is
		// non-empty. For example, compress true with basePath "/sdcard/docs" and an empty
		// selectedName takes it, while compress false always falls through to the file-array
		// branch.
		if(((null != selectedName && !selectedName.isEmpty()) || !bEmpty) && compress){
			// compress files located in local folder
			Set<String> paths = new HashSet<String>();
			// Names go into a set, so a name listed twice is passed only once.
			for(final Object object : items){
				paths.add(((Subtask)object).getName());
			}
			
			if(null != selectedName && !selectedName.isEmpty()){
				return MediaUtils.packSelectedFiles(screen,
				archiveType,
				selectedName,
				basePath,
				paths,
				target,
				screen.getContextHelper(),
				encoding,
				true,
				listener);
			}
			else{
				// With no selected name, the collected names are handed to compressDirectory, with
				// basePath as the directory.
				return ArchiveUtils.compressDirectory(
						archiveType,
						new File(basePath),
						paths, 
						true,
						target,
						screen.getContextHelper(),
						encoding,
						true,
						listener
						);
			}
		}
		else{
			// compress files selected by multi-selection (Can be directory)
			final File[] files = new File[items.size()];
			int index = 0;
			for(final Object object : items){
				final Subtask item = (Subtask)object;
				// A name is resolved against basePath only when basePath is non-empty and
				// selectedName is empty. For example, basePath "/sdcard/docs" with item "a.txt"
				// gives /sdcard/docs/a.txt; otherwise the name is used as its own path.
				if(!bEmpty && (null == selectedName || selectedName.isEmpty())){
					files[index++] = new File(basePath, item.getName());
				}
				else{
					files[index++] = new File(item.getName());
				}
			}
			
			return ArchiveUtils.compressFiles(
					    archiveType,
					    files, 
					    target,
					    screen.getContextHelper(),
					    encoding,
					    true,
					    listener);
		}
	}
}

/*
 * Re-registers media files with the media scan queue after they move. setPaths must run first,
 * because it sets the new root prefix and the old root name. accept maps each video, audio or
 * image file under the new root back to its former path, rescans that path and queues the new raw
 * path.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileAcceptor;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaScanQueue;

class MediaFileScanner implements FileAcceptor {
	final SFLLocalFSFileListActivity activity;
	/*package*/  MediaFileScanner(SFLLocalFSFileListActivity requestSFLLocalFSFileListActivity) {
	  this.activity = requestSFLLocalFSFileListActivity;
		rootName = "";
		rootPath = "";
	}
	
	String rootName = "";
	String rootPath = "";
	
	public void setPaths(String name, String path) {
		rootName = TextUtil.nonNullOrDefault(name,"",false);
		rootPath = TextUtil.nonNullOrDefault(path,"",false);
	}
	
	@Override
	public boolean accept(File file) {
		boolean rv = true;
		
		if (null != file &&
			file.isFile()) {
			String path = file.getAbsolutePath();
			String ext = FileUtils.getFileExtension(path);
			String mime = FileUtils.getMimeType(ext);
			if (null != mime &&
				(0 <= mime.indexOf("video") ||
				 0 <= mime.indexOf("audio") ||
				 0 <= mime.indexOf("image")) &&
				path.startsWith(this.rootPath)) {
				
				// Example: with rootName /sd/old and rootPath /sd/new, the file /sd/new/a.jpg
				// leaves the suffix /a.jpg, which is joined onto /sd/old.
				String oldPath = TextUtil.joinPath(rootName, path.substring(this.rootPath.length()));

				MediaScanQueue.getInstance().scanPath(oldPath, true);
				MediaScanQueue.getInstance().enqueueRawPath(path);
			}
		}
		// rv never changes, so every file is accepted, whether or not it is media.
		return rv;
	}
};

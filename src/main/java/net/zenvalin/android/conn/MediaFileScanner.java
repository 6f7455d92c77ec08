package net.zenvalin.android.conn;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileAcceptor;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaScanQueue;

class MediaFileScanner implements FileAcceptor {

	MediaFileScanner(HandlerWorker worker) {
		outer = worker;
		prefix = "";
		rootPath = "";
	}

	public void setPaths(String rndPrefix, String localPath) {
		prefix = TextUtil.nonNullOrDefault(rndPrefix, "", false);
		rootPath = TextUtil.nonNullOrDefault(localPath, "", false);
	}

	@Override
	public boolean accept(File pathname) {
		if (null != pathname && pathname.isFile()) {
			String path = pathname.getAbsolutePath();
			String ext = FileUtils.getFileExtension(path);
			String mime = FileUtils.getMimeType(ext);
			boolean is_mediafile = null != mime && (mime.indexOf("video") >= 0 || mime.indexOf("audio") >= 0 || mime.indexOf("image") >= 0);
			if (is_mediafile && path.startsWith(rootPath)) {
				path = TextUtil.joinPath(prefix, path.substring(rootPath.length()));
				MediaScanQueue.getInstance().scanPath(path, true);
				MediaScanQueue.getInstance().enqueueRawPath(pathname.getAbsolutePath());
			}
		}
		return true;
	}

	final HandlerWorker outer;
	String prefix;
	String rootPath;
}

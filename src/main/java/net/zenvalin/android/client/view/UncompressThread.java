/*
 * Extracts an archive off the UI thread. It first creates the destination directory, then runs
 * ArchiveUtils.extractArchive with the activity's downloadTask. Finally it posts
 * UncompressResultRunnable, which reads that task's status.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.ArchiveUtils;
import net.zenvalin.android.client.common.FileUtils;

class UncompressThread extends Thread {
    final SFLLocalFSFileListActivity activity;
    private final boolean isDirectory;
    private final String path;
    private final String archiveName;
    private final String extra;

    UncompressThread(SFLLocalFSFileListActivity sFLFileListActivity, boolean source, String target, String archive, String extra) {
        super();
        activity = sFLFileListActivity;
        isDirectory = source;
        path = target;
        archiveName = archive;
        this.extra = extra;
    }

    @Override
    public void run() {
        // When the target is a directory it is created itself; otherwise only its parent is
        // created. The returned result code is not checked.
        if(isDirectory) {
            FileUtils.createDirectory(activity, null, new File(path), true);
        } else {
            FileUtils.createDirectory(activity, null, new File(path).getParentFile(), true);
        }

        ArchiveUtils.extractArchive(archiveName, path, activity.getContextHelper(), true, extra, activity.downloadTask);

        activity.getListHandler().post(new UncompressResultRunnable(this, archiveName));
    }
}

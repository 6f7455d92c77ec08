/*
 * Dialog click listener that starts a download in the activity with the arguments last given to
 * setArguments, holding them between the dialog being built and clicked.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import java.io.File;

class TempFileDownloadConfirmListener implements DialogInterface.OnClickListener {
    String label;
    File file;
    long size;
    boolean overwrite;
    boolean recursive;
    final SFLPTPFSFileListActivity activity;

    TempFileDownloadConfirmListener(SFLPTPFSFileListActivity act) {
        this.activity = act;
        label = "";
        file = null;
        size = 0;
        overwrite = false;
        recursive = false;
    }

    /**
     * Must be called before the click, or startDownload gets an empty label and a null file; a
     * null filename is stored as "".
     */
    public void setArguments(String filename, File sourceFile, long filesize, boolean overwrite, boolean recursive) {
        this.label = filename == null ? "" : filename;
        this.file = sourceFile;
        this.size = filesize;
        this.overwrite = overwrite;
        this.recursive = recursive;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so any button wired to this listener starts the download.
        activity.startDownload(this.label, this.file, this.size, this.overwrite, this.recursive);
    }
}

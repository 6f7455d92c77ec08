package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.net.Uri;

import java.io.File;

import net.zenvalin.android.client.common.AppPrefs;

/**
 * OK of the mobile-network confirmation before a remote media file is opened: allows the mobile
 * network and opens the file with the arguments captured when the dialog was built.
 */
class ConfirmTransferListener implements DialogInterface.OnClickListener
{
    final SFLPTPFSFileListActivity activity;
    private final String remoteFile;
    private final boolean hasVideo;
    private final Uri srcUri;
    private final Uri viewUri;
    private final File localFile;

    ConfirmTransferListener(SFLPTPFSFileListActivity activity, String remoteFile, boolean hasVideo, Uri srcUri, Uri viewUri, File localFile)
    {
        this.activity = activity;
        this.remoteFile = remoteFile;
        this.hasVideo = hasVideo;
        this.srcUri = srcUri;
        this.viewUri = viewUri;
        this.localFile = localFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppPrefs.getInstance().setUseMobileNetwork(true);
        activity.openMedia(remoteFile, hasVideo, srcUri, viewUri, localFile);
    }
}

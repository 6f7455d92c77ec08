/*
 * Connect task for media viewing that holds the autoPlay flag, media and thumbnail URIs and the
 * local file. createCallback passes them, with the response, path and flags, into a new
 * MediaViewTask.
 */
package net.zenvalin.android.client.view;

import android.net.Uri;

import java.io.File;

import net.zenvalin.response.BaseResponse;

class PTPFSSearchMediaViewTaskFactory extends AbstractConnectTask {
    final SFLPTPFSSearchResultActivity activity;
    boolean autoPlay = false;
    Uri mediaUri = null;
    Uri thumbUri = null;
    File localFile = null;

    PTPFSSearchMediaViewTaskFactory(SFLPTPFSSearchResultActivity activity, String cmdname, String cmdarg, String name, int port, String fullPath, boolean autoPlay, Uri mediaUri, Uri thumbUri, File localFile) {
        super(activity, cmdname, cmdarg, name, port, fullPath);
        this.activity = activity;

        this.autoPlay = autoPlay;
        this.mediaUri = mediaUri;
        this.thumbUri = thumbUri;
        this.localFile = localFile;
    }

    /**
     * Each call builds a new MediaViewTask sharing this factory's activity and play options.
     */
    @Override
    protected InfoCallbackRunnable createCallback(BaseResponse resultInfo, String fullPath, boolean showRequestDialog, boolean timeOffset) {
        return new MediaViewTask(activity, resultInfo, fullPath, showRequestDialog, timeOffset, autoPlay, mediaUri, thumbUri, localFile);
    }
}

package net.zenvalin.android.client.view;

import android.net.Uri;

import java.io.File;

import net.zenvalin.response.BaseResponse;

/**
 * Network task whose callback is a MediaViewResultHandler.
 */
class MediaViewTaskFactory extends NetworkTaskRunnable
{

    boolean autoCache = false;
    Uri uri = null;
    Uri magicUri = null;
    File file = null;

    MediaViewTaskFactory(SFLPTPFSFileListActivity act, String title, String path, String devKey, int port, String remote, boolean autoCache,
            Uri uri, Uri magicUri, File file)
    {
        super(act, title, path, devKey, port, remote);

        this.autoCache = autoCache;
        this.uri = uri;
        this.magicUri = magicUri;
        this.file = file;
    }

    @Override
    protected FileInfoRequest createCallback(BaseResponse response, String remote, boolean be_crypted, boolean run_behind)
    {
        // autoCache goes in as the handler's quiet flag. uri, magicUri and file become the original
        // URI, magic URI and derive file.
        return new MediaViewResultHandler(activity, response, remote, be_crypted, run_behind, autoCache, uri, magicUri, file);
    }

}

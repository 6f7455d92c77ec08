package net.zenvalin.android.client.common;

import android.widget.ImageView;

/**
 * One thumbnail request of ImageRequestQueue: the file (folder path relative to the cache
 * location, owner, name, the flags the disk cache keys on, size) and the view that shows it.
 */
class ImageRequest
{
    final String relPath;
    final String ownerId;
    final String fileName;
    final String flags;
    final long fileSize;
    final ImageView view;

    ImageRequest(String relPath, String ownerId, String fileName, String flags, long fileSize, ImageView view)
    {
        this.relPath = (relPath != null) ? relPath : "";
        this.ownerId = (ownerId != null) ? ownerId : "";
        this.fileName = (fileName != null) ? fileName : "";
        this.flags = (flags != null) ? flags : "";
        this.fileSize = fileSize;
        this.view = view;
    }
}

package net.zenvalin.android.client.common;

import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;

/**
 * Provides a disk cache for images referenced with a file name and an optional option string.  The callback method returns the image as a byte array.
 */
public class ImageLoader
{

    public static final byte[] EMPTY_BYTES = new byte[0];


    /**
     * Delegates to ThumbnailCache.trimCache.
     */
    public static void trimCache(File cacheDir, long maxMemoryLimit, int maxFileCount)
    {
        ThumbnailCache.trimCache(cacheDir, maxMemoryLimit, maxFileCount);
    }


    ThumbnailCache diskCache = null;

    /**
     * Empty until init sets a callback. An empty key makes each request choose its own cache
     * folder.
     */
    final String getSourceKey()
    {
        return callback != null ? callback.getPath() : "";
    }

    /**
     * A null item counts as a plain file with no mime type. Only a DirectoryEntryResponse supplies
     * a position. The result is the resource id used for placeholders.
     */
    protected int computeFlags(FileEntryResponse item, String path)
    {
        final FileType type = item == null ? FileType.TYPE_FILE : item.getState();
        String mimeType = item == null ? "" : item.getMimeType();
        boolean isStreamed = item != null && item.isStreaming();
        boolean isSynchronized = item == null ? false : item.isShare();
        int counter = item instanceof DirectoryEntryResponse ? ((DirectoryEntryResponse) item).getPosition() : 0;

        return FileUtils.getFileIconRes(type, mimeType, isStreamed, counter, isSynchronized, path);
    }

    /**
     * Points the disk cache at the folder for the given path and name
     */
    public ThumbnailCache prepareDiskCache(String path, String name)
    {
        // Before init creates the disk cache this does nothing and returns null.
        if (diskCache != null) {

            if (path == null) path = "";
            if (name == null) name = "";

            // set the cache for either media or the callback path
            if (getSourceKey().isEmpty()) {
                // audio and video files without a path use Media
                diskCache.setLocation(cacheDirectory, path.isEmpty() && (FileUtils.isAudioFile(name) || FileUtils.isVideoFile(name)) ? "Media" : path);
            } else {
                diskCache.setLocation(cacheDirectory, getSourceKey());
            }

        }

        return diskCache;
    }

    File cacheDirectory = null;

    private ImageRequestQueue requestQueue = null;

    protected ImageLoaderCallback callback = null;

    public void stopQueue()
    {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    protected void showPlaceholder(int placeResId, ImageView view)
    {
        if (callback != null) callback.showResource(placeResId, view);
    }

    protected void showBitmap(Bitmap bitmap, ImageView view)
    {
        if (callback != null) callback.showBitmap(bitmap, view);
    }

    public void cancelView(ImageView view)
    {
        if (requestQueue != null)
        {
            requestQueue.removeView(view);
        }
    }

    public boolean init(File cacheDir, int threadCount, ImageLoaderCallback callback)
    {
        // On null input, returns false and changes nothing.
        if (cacheDir == null || callback == null) return false;

        this.cacheDirectory = cacheDir;
        this.callback = callback;

        // The disk cache is created once. A later init keeps it, created with the first callback's
        // path.
        if (diskCache == null) {
            diskCache = new ThumbnailCache(cacheDirectory, getSourceKey());
        }

        // A zero or negative thread count falls back to 2 workers.
        if (threadCount <= 0) threadCount = 2;

        stopQueue();
        requestQueue = new ImageRequestQueue(this, threadCount); // this starts the threads

        return true;
    }



    /**
     * Shows the image of the file in the view, queueing a download when it is not cached
     */
    public boolean load(String parent,
                        String ownerId,
                        String path,
                        String songFile,
                        long fileSize,
                        ImageView view)
    {
        // Returns false before init and after stopQueue.
        if (requestQueue != null) {
            return requestQueue.loadImage(parent, ownerId, path, songFile, fileSize, view);
        }

        return false;
    }


    /**
     * Reads the image bytes through the callback
     */
    protected byte[] fetchBytes(String relPath,
                                        String ownerId,
                                        String fileName,
                                        String flags)
    {
        // With no callback, returns EMPTY_BYTES, which processRequest treats as nothing to save.
        if (callback != null) return callback.readBytes(relPath, ownerId, fileName, flags);

        return EMPTY_BYTES;
    }

    public void clearQueue()
    {
        if (requestQueue != null) requestQueue.clearQueue();
    }

    protected void clearCallback()
    {
         if (callback != null) callback.onClear();
    }
}

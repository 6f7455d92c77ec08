/*
 * Runs a fixed pool of daemon worker threads that fetch missing thumbnails for image views.
 * loadImage shows a cached image at once; otherwise it links the view to its relPath plus fileName
 * key and queues a request. Workers take requests in small batches and drop duplicate keys. For
 * each key still linked to a view, they fetch the bytes through the owner, save them to the disk
 * cache and post notifyTask. Views and keys are linked both ways under viewLock, and every use of
 * the shared disk cache sets its location and accesses it while holding one lock on that cache.
 */
package net.zenvalin.android.client.common;

import app.archive.TextUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

class ImageRequestQueue implements Runnable
{
    final ImageLoader owner;

    /**
     * Holds up to 200 requests. Both queueing paths require more than 10 free slots, so they stop
     * adding at 190.
     */
    private BlockingQueue requestQueue = new ArrayBlockingQueue<ImageRequest>(200);
    private boolean stopped = false;
    private Object stopLock = new Object();
    private Object viewLock = new Object();

    /**
     * Links a key (relPath plus fileName) to the view that last asked for it. keyByView holds the
     * reverse link. Both tables change only under viewLock.
     */
    Hashtable viewByKey = new Hashtable();
    Hashtable keyByView = new Hashtable();

    // post this request to the queue to cause the processing threads to quit
    final ImageRequest finishRequest = new ImageRequest("", "FINISH", "FINISH", "", 0, null);

    /**
     * Every thread runs run() on this object and shares its queue. As daemon threads, they don't
     * keep the process alive.
     */
    ImageRequestQueue(ImageLoader owner, int threadCount)
    {
        this.owner = owner;

        // start the worker threads
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop()
    {
        // Setting stopped under stopLock makes later loadImage calls return false. Clearing the
        // queue first leaves room for the finish request.
        synchronized (stopLock) {
            stopped = true;
        }

        try {
            requestQueue.clear();
            requestQueue.put(finishRequest);
        } catch (Exception e) {
        }
    }

    public void removeView(ImageView view)
    {
        if (view != null)
        {
            // Once a view is unlinked, a pending request for its key finds no view in
            // processRequest and skips the download.
            synchronized (viewLock) {
                String item = (String) keyByView.remove(view);
                if (item != null) {
                    viewByKey.remove(item);
                }
            }
        }
    }


    public void processRequest(ImageRequest request)
    {
        boolean wasSaved = false;
        boolean cached;

        // setLocation changes shared cache state, so setting the location and checking the cache
        // must happen together. Otherwise another thread could move the location in between.
        synchronized (owner.diskCache) {
            // set the cache for either media or the callback path
            setCacheLocation(request.relPath, request.fileName);
            cached = owner.diskCache.contains(request.relPath, request.fileName, request.flags);
        }

        // if thumb already exists then notify the callback
        if (cached) {
            // On a cache hit the key is unlinked and only the notification is posted. Nothing is
            // displayed from this thread.
            final String fileKey = request.relPath + request.fileName;

            synchronized (viewLock) {

                ImageView item = (ImageView) viewByKey.remove(fileKey);

                if (item != null) {
                    keyByView.remove(item);
                }
            }

            if (owner.callback != null) owner.callback.postDelayed(notifyTask, 100);
            return;
        }
        else {

            final String fileKey = request.relPath + request.fileName;
            ImageView imageView = null;

            // The link is removed before the fetch. A second request for the same key later finds
            // no view and does nothing.
            synchronized (viewLock) {

                imageView = (ImageView) viewByKey.remove(fileKey);

                if (imageView != null) {
                    keyByView.remove(imageView);
                }
            }

            if (imageView != null) {

                // The temp file name travels as the flags argument of fetchBytes and readBytes.
                final String tempName = TempFileManager.getInstance().buildTempFileName(request.relPath, TextUtil.baseName(request.fileName), request.flags, request.fileSize);

                byte[] bytes = owner.fetchBytes(request.relPath, request.ownerId, request.fileName, tempName);

                // Null or empty bytes save nothing and post no notification.
                if (bytes != null && bytes.length > 0) {
                    synchronized (owner.diskCache) {
                        setCacheLocation(request.relPath, request.fileName);
                        wasSaved = owner.diskCache.save(request.relPath, request.fileName, request.flags, bytes, false);
                    }

                    if (wasSaved) {
                        if (owner.callback != null) owner.callback.postDelayed(notifyTask, 100);
                    }
                }
            }
        }
    }


    private void setCacheLocation(String relPath, String fileName)
    {
        // When the callback gives a non-empty path, it overrides relPath for every file. Otherwise
        // audio and video without a relPath share the Media location.
        if (owner.getSourceKey().isEmpty()) {
            // audio and video files without a path use Media
            owner.diskCache.setLocation(owner.cacheDirectory, relPath.isEmpty() && (FileUtils.isAudioFile(fileName) || FileUtils.isVideoFile(fileName)) ? "Media" : relPath);
        } else {
            owner.diskCache.setLocation(owner.cacheDirectory, owner.getSourceKey());
        }
    }

    /**
     * Returns false when 10 or fewer slots remain or when put throws.
     */
    protected boolean enqueue(String relPath, String ownerId, String fileName, String flags, long fileSize, ImageView tagView)
    {
        try {

            // only queue while more than 10 slots remain
            if (requestQueue.remainingCapacity() > 10) {
                requestQueue.put(new ImageRequest(relPath, ownerId, fileName, flags, fileSize, tagView));

                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Drops pending requests but leaves the view links in place.
     */
    public void clearQueue()
    {
        try {
            requestQueue.clear();
        } catch (Exception e) {
        }
    }

    public final boolean loadImage(String relPath, String ownerId, String fileName,
                                   String flags, long fileSize, ImageView tagView)
    {
        synchronized (stopLock) {
            if (stopped) {
                return false;
            }
        }

        // A null relPath is passed on as an empty string.
        if (fileName == null || TextUtils.isEmpty(fileName)) return false;

        return decodeAndShow(relPath != null ? relPath : "", ownerId, fileName, flags, fileSize, tagView);
    }

    /** Decodes bitmap and adds it to the tagView if tagView is not null
     */
    protected boolean decodeAndShow(String source, String ownerId, String fileName,
                                    String flags, long fileSize, ImageView tagView)
    {
        try {

            // A null view does nothing and returns false. The method returns true only when a
            // decoded bitmap was shown; showing the placeholder returns false.
            if (tagView != null) {
                boolean doQueue = false;
                byte[] bytes = null;

                synchronized (owner.diskCache) {
                    // set the cache for either media or the callback path
                    setCacheLocation(source, fileName);

                    // If nothing is cached under the given flags, the lookup falls back to the
                    // entry stored with empty flags.
                    bytes = owner.diskCache.load(source, fileName, flags);

                    if (bytes == null) bytes = owner.diskCache.load(source, fileName, "");
                }

                synchronized (viewLock) {

                    final String tempKey = source + fileName;
                    final String oldKey = (String) keyByView.get(tagView);

                    // A view that already waits for this key keeps its link. A view showing
                    // another key is moved to this one, which cancels its earlier request.
                    if (oldKey == null || !oldKey.equals(tempKey)) {

                        if (oldKey != null)
                        {
                            viewByKey.remove(oldKey);
                            keyByView.remove(tagView);
                        }

                        viewByKey.put(tempKey, tagView);
                        keyByView.put(tagView, tempKey);
                        doQueue = true;
                    }
                }

                // In both branches, missing bytes lead to a request being queued. Duplicates are
                // dropped later by the workers.
                if (doQueue) {
                    if (bytes == null) {
                        enqueue(source, ownerId, fileName, flags, fileSize, tagView);
                    }
                } else {
                    try {
                        // only queue while more than 10 slots remain
                        if (bytes == null && requestQueue.remainingCapacity() > 10)
                            requestQueue.put(new ImageRequest(source, ownerId, fileName, flags, fileSize, tagView));
                    } catch (Exception e) {
                    }
                }

                Bitmap b = null;

                if (bytes != null && bytes.length > 0) {
                    try {
                        b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (Exception e) {

                    }
                }

                if (b != null) {
                    owner.showBitmap(b, tagView);
                    return true;
                }

                // show default icon
                String validExtension = FileUtils.getFileExtension(fileName);
                // With no entry, computeFlags treats the item as a plain file and passes the file
                // extension as the path to choose the icon.
                int iconId = owner.computeFlags(null, validExtension);
                owner.showPlaceholder(iconId, tagView);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (java.lang.OutOfMemoryError e)
        {
            // OutOfMemoryError from decoding is caught too, so the caller gets false instead of a
            // crash.
            e.printStackTrace();
        }

        return false;
    }


    @Override
    public void run()
    {
        List<ImageRequest> next  = new ArrayList<ImageRequest>();
        HashSet<String> outTagViews = new HashSet<String>();

        try {
            processing:
            for (; ; ) {

                next.clear();
                outTagViews.clear();

                try {
                    // take blocks until a request arrives. The drain below adds up to 5 more, so a
                    // batch holds at most 6.
                    ImageRequest item = (ImageRequest) requestQueue.take();

                    if (item != null) {
                        next.add(item);
                    }

                    requestQueue.size();
                    int maxItemsToProcessAtOnce = 5;

                    requestQueue.drainTo(next, maxItemsToProcessAtOnce);

                } catch (Exception e) {
                }

                try {
                    // The loop keeps draining without blocking until the queue is empty, then goes
                    // back to the blocking take.
                    while (next.size() > 0) {

                        // drop duplicate file names, stop when the finish request is found
                        for (int i = next.size() - 1; i >= 0; i--) {
                            // The batch is scanned newest first, so for each file name only the
                            // last request is kept. Names are compared with relPath.
                            // finishRequest is matched by identity and ends this worker before the
                            // rest of the batch runs.
                            ImageRequest tp = next.get(i);
                            if (finishRequest == tp) {
                                break processing;
                            } else {
                                if (outTagViews.contains(tp.relPath + tp.fileName)) {
                                    // Example: for a batch [A x.jpg, B y.jpg, C x.jpg], C and B
                                    // are kept first, A is removed, and [B, C] are processed.
                                    next.remove(i);
                                } else {
                                    outTagViews.add(tp.relPath + tp.fileName);
                                }
                            }
                        }

                        for (int i = 0; i < next.size(); i++) {
                            ImageRequest itemInfo = next.get(i);
                            if (itemInfo != null && !TextUtils.isEmpty(itemInfo.fileName)) processRequest(itemInfo);
                        }

                        next.clear();

                        outTagViews.clear();

                        try {
                            requestQueue.drainTo(next, 5);
                        } catch (Exception e) {
                        }

                    }
                } catch (Exception e) {
                }

            }
        } catch (Exception e1) {
            // An exception that escapes the loop ends this thread without passing the finish
            // request on.
            return;
        }

        // pass the finish request on so the other worker threads stop too
        try {
            requestQueue.put(finishRequest);
        } catch (Exception e) {
        }
    }


    /**
     * One shared task, posted 100 ms after each cache hit or save. When it runs, the callback's
     * onClear is invoked.
     */
    Runnable notifyTask = new ClearLoaderTask(this);
}

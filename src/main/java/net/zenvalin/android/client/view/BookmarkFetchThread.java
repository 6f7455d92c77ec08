/*
 * Keeps the bookmark records in StorageLocations in step with the device's storage roots, and
 * hands the resulting id list to the adapter. On first run, if record 0x40000000 cannot be loaded,
 * it writes one record for each SFLUserDevListActivity.dataSources entry. It then loops without
 * end. Each pass batches the ids queued through enqueue, renames the storage-location records,
 * lists the ids for the logged-in user and posts them to the UI thread as a ListUpdateTask. After
 * every pass, even an empty one, the page loader for WorkType.BGWORK_BOOKMARKFETCH is posted.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.BookmarkEntry;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.client.common.StorageType;
import net.zenvalin.store.FileInfo;
import net.zenvalin.store.IdCursor;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class BookmarkFetchThread extends Thread {

    final UserDevListAdapter owner;

    /**
     * Holds at most 200 requests. When it is full, enqueue waits up to 3 s and then drops the
     * request, because the boolean returned by offer is ignored.
     */
    private BlockingQueue pending = new ArrayBlockingQueue<String>(200);
    private boolean stopped = false;
    private Object lock = new Object();


    /**
     * Starts the worker from inside the constructor, so callers can enqueue as soon as the object
     * exists.
     */
    BookmarkFetchThread(UserDevListAdapter owner) {
        super();
        this.owner = owner;
        // setDaemon has to come before start, because Java rejects it on a running thread. As a
        // daemon, this endless loop does not keep the process alive.
        setDaemon(true);
        start();
    }

    /**
     * enqueue a request
     *
     * @param idStr requested file id
     */
    public void enqueue(String idStr) {
        // Only the stopped check runs under the lock. The offer, which can block for 3 s, runs
        // outside it so that waiting does not hold the lock.
        synchronized (lock) {
            if (stopped) return;

            // A null id is queued as an empty string, because ArrayBlockingQueue rejects null
            // elements.
            if (null == idStr) idStr = "";
        }

        try {
            pending.offer(idStr, 3000, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * clear pending queue
     *
     * @return always false
     */
    public boolean clearQueue() {
        pending.clear();
        return false;
    }


    public void run() {
        ArrayList<String> bulkIds = new ArrayList<String>();
        HashSet<String> ids = new HashSet<String>();

        try {
            // initial setup of bookmarks
            FileInfo nfo = StorageLocations.getInstance().newRecord();
            // Seeding runs only when this load does not return MRET_SUCCESS. The single FileInfo
            // nfo is reused for every save here, and later as the cursor's fetch buffer.
            if (ResultCode.MRET_SUCCESS != StorageLocations.getInstance().load(0x40000000, nfo)) {
                owner.activity.getResources();
                for (BookmarkEntry entry : SFLUserDevListActivity.dataSources) {
                    String path;
                    // Uses storagePath when it is set and exists on disk; otherwise displayPath
                    // becomes the record's name.
                    if ((entry.storagePath != null) && !entry.storagePath.isEmpty() && new File(entry.storagePath).exists()) {
                        path = entry.storagePath;
                    } else {
                        path = entry.displayPath;
                    }

                    nfo.setFileId(entry.storageId);
                    nfo.setComment(TextUtil.formatCalendar(new GregorianCalendar()));
                    // An entry without a label resource keeps its storage path in the note. A
                    // labelled entry gets an empty note.
                    if (entry.labelResId == 0) nfo.setNote(entry.storagePath);
                    else nfo.setNote("");
                    nfo.setUrl("");
                    nfo.setHash("");
                    nfo.setName(path);
                    short high = 0;
                    short low = 0;
                    // flagsLow marks the storage kind: 1, 2 or 3 for EXTSTORAGE1 to EXTSTORAGE3,
                    // and 0 for anything else. flagsHigh stays 0, which is the combination the
                    // refresh loop below looks for.
                    if (StorageType.EXTSTORAGE1 == entry.storageType) low = 1;
                    else if (StorageType.EXTSTORAGE2 == entry.storageType) low = 2;
                    else if (StorageType.EXTSTORAGE3 == entry.storageType) low = 3;
                    nfo.setFlagsHigh(high);
                    nfo.setFlagsLow(low);
                    nfo.setPath("");
                    nfo.setMime("");
                    nfo.setMd5("");
                    StorageLocations.getInstance().save(nfo);
                }
            }

            // Set back to null after each post, so every ListUpdateTask receives its own list that
            // this thread no longer writes to.
            ArrayList<String> favoriteIds = null;
            while (true) {
                bulkIds.clear();
                ids.clear();
                try {
                    // collect fetch requests
                    Object obj = pending.take();
                    if (null != obj) bulkIds.add((String) obj);
                    try {
                        Thread.sleep(3000L);
                    } catch (Exception e0) {
                    }
                    pending.drainTo(bulkIds);
                } catch (Exception exx) {
                }

                try {
                    // refresh referenced files and directories
                    if (bulkIds.size() > 0) {
                        // Walks every record into nfo. A record with flagsHigh 0, an id above
                        // 0x3fffffff and flagsLow 1, 2 or 3 is renamed to the next storage root
                        // and saved.
                        IdCursor c = StorageLocations.getInstance().cursor(true);
                        if (c != null) {
                            Set<String> roots = FileUtils.getAllStorageRoots(owner.activity);
                            String[] rootArr = null;
                            if (roots != null) rootArr = roots.toArray(new String[0]);
                            // One counter serves all three storage kinds, so roots are handed out
                            // in cursor order. For example, with roots A and B and three such
                            // records, the names become A, B and an empty string.
                            int rootCtr = 0;
                            while (c.fetchNext(nfo)) {
                                if (0 == nfo.getFlagsHigh()) {
                                    // set default filename for storage locations
                                    long id = nfo.getFileId();
                                    // Only ids from 0x40000000 upward are touched. Records below
                                    // that, or with another flagsLow, are skipped unchanged.
                                    if (0x3fffffff < id) {
                                        if (1 == nfo.getFlagsLow()) {
                                            if ((null != rootArr) && (rootCtr < rootArr.length)) {
                                                nfo.setName(rootArr[rootCtr]);
                                                rootCtr++;
                                            } else nfo.setName("");
                                            StorageLocations.getInstance().save(nfo);
                                        } else if (2 == nfo.getFlagsLow()) {
                                            if ((null != rootArr) && (rootCtr < rootArr.length)) {
                                                nfo.setName(rootArr[rootCtr]);
                                                rootCtr++;
                                            } else nfo.setName("");
                                            StorageLocations.getInstance().save(nfo);
                                        } else if (3 == nfo.getFlagsLow()) {
                                            if ((null != rootArr) && (rootCtr < rootArr.length)) {
                                                nfo.setName(rootArr[rootCtr]);
                                                rootCtr++;
                                            } else nfo.setName("");
                                            StorageLocations.getInstance().save(nfo);
                                        }
                                        continue;
                                    }
                                }
                            }
                        }

                        if (c != null) c.reset();

                        if (favoriteIds == null) favoriteIds = new ArrayList<String>();
                        // Fills favoriteIds with the logged-in user's ids. If the result is empty,
                        // nothing is posted and the same list is reused on the next pass.
                        StorageLocations.getInstance().listIds(favoriteIds, owner.activity.getApp().getLoginId(), true, false);
                        if (favoriteIds.size() > 0) {
                            owner.activity.uiHandler.post(new ListUpdateTask(BookmarkFetchThread.this, favoriteIds));
                            favoriteIds = null;
                        }
                    }
                } finally {
                    // Runs in finally, so the page loader is notified after every pass, whether
                    // the batch was empty, handled, or threw.
                    owner.activity.postPageLoader(WorkType.BGWORK_BOOKMARKFETCH);
                }
            }
        } catch (Exception all) {
            // An exception escaping a pass, or thrown while seeding, lands here and ends the
            // thread for good.
            all.printStackTrace();
        }
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:

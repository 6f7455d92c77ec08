/*
 * Keeps released transfer channels for reuse in a process-wide singleton, grouped under a
 * "host:account" key in which a null host or account counts as an empty string. putConnection
 * hands a channel to the cache and keeps at most two channels per key, releasing the oldest.
 * takeConnection returns the oldest entry that is still younger than two minutes and releases the
 * stale ones it passes over. clear releases everything. All three methods work under one lock
 * object, and a channel is released by the cache only while the cache still holds it.
 */
package net.zenvalin.android.conn;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.store.IntHolder;
import net.zenvalin.http.FileTransferChannel;

public class ConnectionCache {

    /**
     * Created eagerly when the class loads; getInstance only returns it.
     */
    private static ConnectionCache instance = new ConnectionCache();

    /**
     * Maps each key string to an ArrayList of CacheEntry, oldest first; a key is removed once its
     * list has been emptied by takeConnection or clear.
     */
    private Hashtable entries = new Hashtable();
    private long maxAgeMs = 0L;
    private Object lock = new Object();

    private ConnectionCache()
    {
        // takeConnection treats entries older than 120000 ms (two minutes) as stale.
        this.maxAgeMs = 2 * 60 * 1000L;
    }

    public static ConnectionCache getInstance()
    {
        return instance;
    }

    /**
     * Scans the key's list from the front, so entries come out oldest first. Stale entries are
     * released and dropped, and the first fresh one is detached and returned. Its stored priority
     * is copied into priority.count, so priority must not be null whenever a fresh entry exists.
     * Returns null when nothing fresh is left.
     */
    public FileTransferChannel takeConnection(String host, String account, IntHolder priority)
    {
        String equalKey = String.format("%s:%s", TextUtil.nonNullOrDefault(host, "", false)
                , TextUtil.nonNullOrDefault(account, "", false));
        FileTransferChannel cachedConnection = null;
        synchronized(lock) {
            ArrayList entryList = (ArrayList) entries.get(equalKey);
            if (entryList != null) {
                long currentTime = NetUtil.currentMillis();
                while(entryList.size() > 0)
                {
                    CacheEntry entry = (CacheEntry) entryList.get(0);
                    // Example: an entry created at 1000 ms and checked at 122001 ms is 121001 ms
                    // old, which is above 120000, so its channel is released and the entry
                    // removed.
                    if ((entry == null) || (entry.connection == null)
                            || (this.maxAgeMs < NetUtil.unsignedDiff(entry.createdAt, currentTime))) {
                        if (entry.connection != null) {
                            entry.connection.release();
                            entry.connection = null;
                        }
                        entryList.remove(0);
                    }
                    else {
                        cachedConnection = entry.connection;
                        priority.count = entry.priority;
                        // Clearing the field leaves no reference in the cache to a channel that
                        // the caller now owns.
                        entry.connection= null;
                        entryList.remove(0);
                        break;
                    }
                }
                // Dropping the emptied list stops the table from keeping keys for hosts that are
                // no longer in use.
                if (entryList.isEmpty()) {
                    entries.remove(equalKey);
                }
            }
        }
        return cachedConnection;
    }

    /**
     * Takes ownership of connection: the channel is either stored or released, and never left with
     * the caller. When the key already has two or more entries, the oldest is released and its
     * object reused, so each key keeps at most two entries (a list of 2 drops to 1, then grows
     * back to 2).
     */
    public void putConnection(String host, String account, FileTransferChannel connection, int priority)
    {
        String equalKey = String.format("%s:%s", TextUtil.nonNullOrDefault(host, "", false)
                , TextUtil.nonNullOrDefault(account, "", false));

        if (connection != null) {
            try {
                synchronized(lock) {
                    ArrayList entryList = (ArrayList) this.entries.get(equalKey);
                    CacheEntry entryCopy = null;
                    if (entryList != null) {
                        if (entryList.size() >= 2) {
                            entryCopy = (CacheEntry) entryList.remove(0);
                            if (entryCopy != null) {
                                if (entryCopy.connection != null) {
                                    entryCopy.connection.release();
                                    entryCopy.connection = null;
                                }
                            }
                        }
                    }
                    if (entryList == null) {
                        entryList = new ArrayList();
                        if (entryList != null) {
                            this.entries.put(equalKey, entryList);
                        }
                    }
                    if (entryList != null) {
                        if (entryCopy == null) entryCopy = new CacheEntry();
                        // Resetting the time gives a reused entry a full two minutes again.
                        entryCopy.createdAt = NetUtil.currentMillis();
                        entryCopy.connection = connection;
                        entryCopy.priority = priority;
                        if (entryList.add(entryCopy)) {
                            // Nulling the local records that the cache now owns the channel, so
                            // the finally block releases it only if storing failed or threw.
                            connection = null;
                        }
                    }
                }
            } catch (Exception exc) {

            } finally {
                if (connection != null) {
                    connection.release();
                }
            }
        }
    }

    /**
     * Releases every cached channel and removes each key through the iterator, which Hashtable's
     * key set allows during iteration.
     */
    public void clear()
    {
        synchronized(lock) {
            Iterator iter = this.entries.keySet().iterator();

            while(iter.hasNext()) {
                String k = (String) iter.next();
                if (k == null) continue;
                ArrayList entryList = (ArrayList) this.entries.get(k);
                if (entryList != null) {
                    while (entryList.size() > 0) {
                        CacheEntry localEntry = (CacheEntry) entryList.remove(0);
                        if (localEntry != null) {
                            if (localEntry.connection != null) {
                                localEntry.connection.release();
                                localEntry.connection = null;
                            }
                        }
                    }
                    iter.remove();
                }
            }
        }
    }
}

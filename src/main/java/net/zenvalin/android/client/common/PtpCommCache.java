/*
 * Holds a fixed number of ready transfer channels keyed by URI, shared between threads by locking
 * on the slot array. obtain asks a SessionFactory to build a channel in advance and stores it.
 * returnComm stores a channel handed back after use. take removes a matching channel and gives it
 * to the caller. Channels that leave the cache any other way are released: when they expire, are
 * evicted or replaced, or are cleared by releaseAll.
 */
package net.zenvalin.android.client.common;

import app.archive.IoUtils;
import net.zenvalin.http.FileTransferChannel;

class PtpCommCache {
    CacheEntry[] slots = null;
    /**
     * A negative size gives one slot, while zero is kept and gives no slots. For example, size -3
     * gives 1 slot and size 0 gives 0.
     */
    PtpCommCache(int size) {
        int num = 1;
        if (size >= 0) num = size;
        slots = new CacheEntry[num];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
    }

    /**
     * Scans in slot order. The first matching entry is removed and its channel returned
     * unreleased, now owned by the caller. Expired entries met before the match are dropped and
     * released. Returns null when nothing matches.
     */
    FileTransferChannel take(String uri) {
        FileTransferChannel target = null;
        synchronized(slots) {
            for (int i = 0; i < slots.length; i += 1) {
                CacheEntry entry = slots[i];
                if (entry != null) {
                    if (entry.matches(uri)) {
                        slots[i] = null;
                        return entry.getComm();
                    }
                    if (entry.isExpired()) {
                        slots[i] = null;
                        FileTransferChannel ch = entry.getComm();
                        if (ch != null) ch.release();
                    }
                }
            }//i
        }//synchronized
        return target;
    }
    
    void releaseAll() {
        synchronized(slots) {
            for (int i = 0; i < slots.length; i += 1) {
                CacheEntry entry = slots[i];
                if (entry != null) {
                    slots[i] = null;
                    FileTransferChannel ch = entry.getComm();
                    if (ch != null) ch.release();
                }
            }//i
        }//synchronized
    }

    /**
     * A null URI, a null channel or a channel that is not ready returns early inside the try, so
     * the finally block releases that channel. Whatever bCom holds at the end is released in
     * finally, and that is always the displaced channel, never the one just stored.
     */
    void returnComm(String uri, FileTransferChannel bCom) {
        try {
            IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$ return PTPComm to Cache : " + uri);
            if (uri == null || bCom == null || !bCom.isReady()) return;
            synchronized(slots) {
                for (int i = 0; i < slots.length; i += 1) {
                    CacheEntry entry = slots[i];
                    if (entry != null) {
                        if (entry.matches(uri)) {
                            // A fresh entry restarts the returned channel's two-minute timer, and
                            // the old channel moves into bCom to be released.
                            slots[i] = new CacheEntry(bCom, uri);
                            // the replaced channel is released below
                            bCom = entry.getComm();
                            return;
                        }
                    }
                }//i
                
                // index becomes the first empty slot or the first slot freed by expiry. Expired
                // entries further along are still released.
                int index = -1;
                for (int i = 0; i < slots.length; i += 1) {
                    CacheEntry entry = slots[i];
                    if (entry != null) {
                        if (entry.matches(uri)) {
                            slots[i] = new CacheEntry(bCom, uri);
                            bCom = entry.getComm();
                            return;
                        }
                        if (entry.isExpired()) {
                            slots[i] = null;
                            FileTransferChannel ch = entry.getComm();
                            if (ch != null) ch.release();
                            if (index < 0) index = i;
                        }
                    } else {
                        if (index < 0) index = i;
                    }
                }//i
                
                // With every slot live, the least recently used entry is chosen. The <= test picks
                // the later slot on ties, so last-use times 100, 50, 50 select slot 2.
                if (index < 0) {
                    long pastMillis = System.currentTimeMillis();
                    for (int i = 0; i < slots.length; i += 1) {
                        CacheEntry entry = slots[i];
                        if (entry == null) {
                            index = i;
                            break;
                        }
                        
                        if (entry.getLastUsed() <= pastMillis) {
                            pastMillis = entry.getLastUsed();
                            index      = i;
                        }
                    }//i
                }
                
                // With no slots, index is still -1 and this access throws. The exception is
                // swallowed and finally releases the incoming channel.
                CacheEntry old = slots[index];
                slots[index] = new CacheEntry(bCom, uri);
                if (old != null) {
                    // The evicted channel takes bCom's place, so finally releases it instead of
                    // the stored one.
                    bCom = old.getComm();
                } else {
                    bCom = null;
                }
            }//synchronized
        } catch (Exception e) {
            // the channel is released below
        } finally {
            if (bCom != null) bCom.release();
        }
    }

    /**
     * Makes sure a ready channel for the URI is cached, and only touches an entry that already
     * exists. The factory call runs outside the lock, so a slow session setup does not block other
     * cache users.
     */
    void obtain(String uri, SessionFactory factory, int times) {
        if (uri == null || factory == null) return;
        synchronized(slots) {
            for (int i = 0; i < slots.length; i += 1) {
                CacheEntry entry = slots[i];
                if (entry != null) {
                    if (entry.matches(uri)) {
                        entry.touch();
                        return;
                    }
                }
            }//i
        }//synchronized

        // Avoids building a session that could never be stored.
        if (slots.length == 0) return;
        FileTransferChannel bCom = factory.createSession(times);
        if (bCom == null || !bCom.isReady()) return;

        synchronized(slots) {
            int index = -1;
            for (int i = 0; i < slots.length; i += 1) {
                CacheEntry entry = slots[i];
                if (entry != null) {
                    // Another thread may have stored this URI while the session was built. The
                    // existing entry wins and the new channel is released.
                    if (entry.matches(uri)) {
                        entry.touch();
                        bCom.release();
                        return;
                    }
                    if (entry.isExpired()) {
                        slots[i] = null;
                        FileTransferChannel ch = entry.getComm();
                        if (ch != null) ch.release();
                        if (index < 0) index = i;
                    }
                } else {
                    if (index < 0) index = i;
                }
            }//i
            
            if (index < 0) {
                long pastMillis = System.currentTimeMillis();
                for (int i = 0; i < slots.length; i += 1) {
                    CacheEntry entry = slots[i];
                    if (entry == null) {
                        index = i;
                        break;
                    }
                    
                    if (entry.getLastUsed() <= pastMillis) {
                        pastMillis = entry.getLastUsed();
                        index      = i;
                    }
                }//i
            }
            
            CacheEntry old = slots[index];
            
            // Set only on the least-recently-used path, since empty and expired slots are already
            // null. The evicted channel is released.
            if (old != null) {
                slots[index] = null;
                FileTransferChannel ch = old.getComm();
                if (ch != null) ch.release();
            }
            
            slots[index] = new CacheEntry(bCom, uri);
        }//synchronized
    }
}

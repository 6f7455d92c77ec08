package net.zenvalin.store;

import java.util.ArrayList;
import java.util.Map;

/**
 * Background pass over a StoreBase: flags the pending slots, then writes the stats that
 * storeShortStats/storeLongStats kept only in memory through to the stores. Only one pass runs
 * at a time per store; a pass started while another runs ends at once. Without force the
 * write-through is skipped unless the store is marked dirty.
 */
public class SyncThread extends Thread {
    private final StoreBase store;
    private final boolean force;

    public SyncThread(StoreBase store, boolean force) {
        super("store-sync");
        this.store = store;
        this.force = force;
    }

    @Override
    public void run() {
        synchronized (store.syncLock) {
            if (store.running) {
                return;
            }
            store.running = true;
        }
        try {
            store.processPending();
            boolean flush;
            synchronized (store.syncLock) {
                flush = force || store.dirty;
                store.dirty = false;
            }
            if (!flush) {
                return;
            }
            ArrayList<Map.Entry> shortList;
            ArrayList<Map.Entry> longList;
            synchronized (store.shortEntries) {
                shortList = new ArrayList<Map.Entry>(store.shortEntries.entrySet());
            }
            synchronized (store.longEntries) {
                longList = new ArrayList<Map.Entry>(store.longEntries.entrySet());
            }
            for (Map.Entry e : shortList) {
                short slot = ((Short) e.getKey()).shortValue();
                TransferStats s = (TransferStats) e.getValue();
                synchronized (s) {
                    store.storeShortStats(slot, s.startTime, s.endTime, s.count, s.errorCount, false, true, s.totalSize);
                }
            }
            for (Map.Entry e : longList) {
                long key = ((Long) e.getKey()).longValue();
                TransferStats s = (TransferStats) e.getValue();
                synchronized (s) {
                    store.storeLongStats((int) (key >>> 32), (int) (key & 0xFFFFFFFFL), s.startTime, s.endTime, false, true, s.totalSize);
                }
            }
        } finally {
            synchronized (store.syncLock) {
                store.running = false;
            }
        }
    }
}

package net.zenvalin.store;

import app.archive.ResultCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Background pass over a StoreBase. It loads the slot table from the short store (each head
 * record's result code; freeSlot where there is none or clearSlot marked it free, reservedSlot for
 * slot 0 and for chain segments) and sets cursor to the number of tasks, flags the pending slots, then writes the
 * stats that storeShortStats/storeLongStats kept only in memory through to the stores. The slot
 * table is loaded when there is none yet or with force; the write-through runs when the store is
 * marked dirty or with force. Only one pass runs at a time per store; a pass started while
 * another runs ends at once.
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
            boolean load;
            synchronized (store.slotLock) {
                load = force || store.slotStates == null;
            }
            if (load) {
                loadSlots();
            }
            store.processPending();
            boolean flush;
            synchronized (store.syncLock) {
                flush = force || store.dirty;
                store.dirty = false;
            }
            if (flush) {
                flushStats();
            }
        } finally {
            synchronized (store.syncLock) {
                store.running = false;
            }
        }
    }

    /**
     * While the scan runs, cursor stays -1, so saveRecord does not count records the scan will
     * count itself; the table is in place from the start, so their states are kept.
     */
    private void loadSlots() {
        short limit = store.getSlotLimit();
        int[] states = new int[limit];
        Arrays.fill(states, StoreBase.freeSlot);
        states[0] = StoreBase.reservedSlot;
        TaskDatabase db = store.createShortAccess();
        if (ResultCode.MRET_SUCCESS != db.open()) {
            return;
        }
        int count = 0;
        try {
            synchronized (store.slotLock) {
                store.slotStates = states;
                store.cursor = -1;
            }
            TaskRecord rec = new TaskRecord();
            for (int s = 1; s < limit; s++) {
                rec.setShortValue((short) s);
                if (ResultCode.MRET_SUCCESS != db.getRecord(rec) || rec.getShortValue() != (short) s) {
                    continue;
                }
                synchronized (store.slotLock) {
                    if (rec.isFlagA()) {
                        states[s] = StoreBase.reservedSlot;
                    } else if ((short) StoreBase.freeSlot == rec.getSmall()) {
                        // a slot cleared by clearSlot keeps its record but counts as free
                        states[s] = StoreBase.freeSlot;
                    } else {
                        states[s] = rec.getSmall();
                        count++;
                    }
                }
            }
        } finally {
            synchronized (store.slotLock) {
                store.cursor = count;
                store.lastSlot = 0;
            }
            db.close();
        }
    }

    private void flushStats() {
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
    }
}

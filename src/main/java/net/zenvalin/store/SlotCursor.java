package net.zenvalin.store;

import app.archive.ResultCode;
import java.util.ArrayList;

/**
 * Walks the slots of a StoreBase, from a snapshot of its slot states taken by load(). nextSlot
 * gives the ids of slots in use with their state code; readRecords loads the records behind the
 * slots into a WaitSendInfo.
 */
public class SlotCursor {
    final StoreBase store;
    final ArrayList<Short> ids = new ArrayList<Short>();
    final ArrayList<Integer> states = new ArrayList<Integer>();
    boolean forward = true;
    int position = -1;

    public SlotCursor(StoreBase store) {
        this.store = store;
    }

    /**
     * Takes the snapshot: every slot from 1 up, in ascending order, except reserved ones when
     * skipReserved is set. The walk then starts at the first slot (forward) or the last.
     * MRET_ERR_NO_EXIST when the store has no slot table yet.
     */
    public ResultCode load(boolean forward, boolean skipReserved) {
        int[] snapshot;
        synchronized (store.slotLock) {
            snapshot = (store.slotStates == null) ? null : store.slotStates.clone();
        }
        ids.clear();
        states.clear();
        this.forward = forward;
        if (snapshot == null) {
            position = -1;
            return ResultCode.MRET_ERR_NO_EXIST;
        }
        for (int i = 1; i < snapshot.length && i <= Short.MAX_VALUE; i++) {
            if (skipReserved && StoreBase.reservedSlot == snapshot[i]) {
                continue;
            }
            ids.add(Short.valueOf((short) i));
            states.add(Integer.valueOf(snapshot[i]));
        }
        position = forward ? 0 : ids.size() - 1;
        return ResultCode.MRET_SUCCESS;
    }

    /**
     * The next slot in use (free and reserved slots are passed over), its state code in
     * state[0]; 0 when the walk is over.
     */
    public short nextSlot(int[] state) {
        while (position >= 0 && position < ids.size()) {
            int at = position;
            position += forward ? 1 : -1;
            int code = states.get(at).intValue();
            if (StoreBase.freeSlot == code || StoreBase.reservedSlot == code) {
                continue;
            }
            if (state != null && state.length > 0) {
                state[0] = code;
            }
            return ids.get(at).shortValue();
        }
        return 0;
    }

    /**
     * Loads the record of the next slot into record and returns true; false when the walk is over.
     * Slots whose record cannot be read are passed over, and so are pinned slots when skipPinned is
     * set and free slots unless includeFree is set.
     */
    public boolean readRecords(WaitSendInfo record, boolean skipPinned, boolean includeFree) {
        while (position >= 0 && position < ids.size()) {
            int at = position;
            position += forward ? 1 : -1;
            short id = ids.get(at).shortValue();
            int code = states.get(at).intValue();
            if (!includeFree && StoreBase.freeSlot == code) {
                continue;
            }
            if (skipPinned && store.isPinned(id)) {
                continue;
            }
            if (record == null) {
                return true;
            }
            if (ResultCode.MRET_SUCCESS == store.loadRecord(id, record)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the snapshot; the walk is over until the next load.
     */
    public void release() {
        ids.clear();
        states.clear();
        position = -1;
    }
}

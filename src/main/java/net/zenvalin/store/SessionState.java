package net.zenvalin.store;

import java.util.ArrayList;

/**
 * Cursor over one wait-send record chain of WaitSendInfo: the open stores, the chain's (record id,
 * slot count) items, the slot ids parsed from the current item, and the position (count = item
 * index, limit = slot index within it).
 */
public class SessionState {
    TaskDatabase channel;
    SubtaskDatabase store;
    ArrayList<ShortPair> items;
    int[] slots;
    int count;
    int limit;
    TaskRecord packet;

    public SessionState() {
        channel = null;
        store = null;
        items = null;
        slots = null;
        count = 0;
        limit = 0;
        packet = null;
    }
}

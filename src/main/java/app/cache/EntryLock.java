package app.cache;

import java.nio.channels.FileLock;
import java.util.concurrent.Semaphore;

//
// Lock on one slot of the index, holding the offset of the slot's first record.
//
class EntryLock
{
    long        offset = 0;
    FileLock    fileLock = null;
    /**
     * Fair single-permit gate: waiters get the slot in arrival order.
     */
    Semaphore   gate = new Semaphore(1, true);

    public EntryLock()
    {
    }

    // Releases the file lock if one is held, then releases the gate.
    public void release()
    {
        if (fileLock != null) {
            try {
                fileLock.release();
                fileLock = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The gate is released even if releasing the file lock failed.
        gate.release();
    }

    // Offset of the slot's first record in the file; 0 means the slot is empty.
    public long getOffset() { return offset; }
}

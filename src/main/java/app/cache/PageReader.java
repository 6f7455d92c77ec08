/*
 * Walks every record of a RecordStore in slot order through its own read-only file handle. Each
 * read follows the current record's link to the next record, and when a chain ends it moves to the
 * next slot, holding that slot's EntryLock until it advances or closes. It then reads the record's
 * key and a clipped window of its value. Call open before read, and close to release the slot lock
 * and the file.
 */
package app.cache;

import java.io.RandomAccessFile;

public class PageReader
{
    final RecordStore entry;    //!< my pointer to the database

    long        offset;         //!< offset of the current record; 0 when none is loaded
    int pageIndex;          //!< which page we are reading from

    EntryLock       page;               //!< entry lock of the page
    /**
     * Owned by this reader; null until open succeeds and again after close.
     */
    RandomAccessFile file;

    public PageReader(RecordStore dbEntry)
    {
        entry = dbEntry;
        offset =  0;
        pageIndex = -1;
        page = null;
        file = null;
    }

    public boolean   open()
    {
        close();

        offset = 0;

        try {
            file = new RandomAccessFile(entry.file, "r");
            return true;

        } catch (Exception e) {
        }

        return false;
    }

    // Moves to the next record and reads its key and part of its value.
    public boolean read(byte[] key, int offset, byte[] value, int offsetBuf, int lengthBuf)
    {
        // Records begin with a 4-byte link decoded by decodeInt and one further byte before the
        // key; slot entries are read as 4 bytes only.
        byte[]      headerBuf = new byte[5];
        boolean     ret = false;

        // The parameter offset is the start within the value and shadows the field, so the record
        // position is always this.offset.
        if (offset < 0) {
            offset = 0;
        }

        if (lengthBuf < 0) {
            lengthBuf = 0;
        }

        // Loads the header when dataOffset is still negative, which supplies keySize, valueSize
        // and bucketCount for the clipping below.
        if (entry.dataOffset < 0) {
            if (!entry.loadHeader()) {
                return ret;
            }
        }

        // Clips the window to the value size: with valueSize 8, offset 6 and lengthBuf 5,
        // lengthBuf becomes 2.
        if (offset > entry.valueSize) {
            offset = entry.valueSize;
        }

        if (offset + lengthBuf > entry.valueSize) {
            lengthBuf = entry.valueSize - offset;
        }

        if (file == null) {
            return ret;
        }

        try {
            // A non-zero position means a record was returned last time, so its link gives the
            // next record; 0 after open means the walk starts from the slots.
            if (0 < this.offset) {
                if (!RecordStore.readBytesAt(file, this.offset, headerBuf, 0, headerBuf.length)) {
                    return ret;
                }

                this.offset = RecordStore.decodeInt(headerBuf);
            }

            // Dereference and check for zero -- end of list reached
            while (0 == this.offset) {
                if (-1 == this.pageIndex) {
                    this.pageIndex = 0;

                    if (this.page != null) {
                        this.page.release();
                    }

                    // acquireSlot receives this reader's file and returns null on failure, which
                    // ends the walk with false.
                    this.page = entry.acquireSlot(this.pageIndex, true, file);
                    if (this.page != null) {
                        long pos = this.page.getOffset();

                        if (0 == pos || !RecordStore.readBytesAt(file, pos, headerBuf, 0, headerBuf.length - 1)) {
                            return ret;
                        }

                        this.offset = RecordStore.decodeInt(headerBuf);
                    }
                    else {
                        return ret;
                    }
                }
                else {
                    // Returns false once slot bucketCount - 1 is used up; the previous slot's lock
                    // is released before the next is taken, so at most one slot lock is held.
                    if (this.pageIndex + 1 >= entry.bucketCount) {
                        return ret;
                    }

                    if (this.page != null) {
                        this.page.release();
                        this.page = null;
                    }

                    this.pageIndex++;
                    this.page = entry.acquireSlot(this.pageIndex, true, file);
                    if (this.page != null) {
                        long pos = this.page.getOffset();

                        if (0 == pos || !RecordStore.readBytesAt(file, pos, headerBuf, 0, headerBuf.length - 1)) {
                            return ret;
                        }

                        this.offset = RecordStore.decodeInt(headerBuf);
                    }
                    else {
                        return ret;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return ret;
        }

        // From here the result depends only on whether the key and value reads succeed.
        ret = true;

        // node exists, read key and return value
        try {
            // Skips the 5-byte header to reach the key; a null key skips keySize bytes instead.
            file.seek(this.offset + headerBuf.length);

            if (key != null) {
                file.readFully(key, 0, entry.keySize);

            } else {
                file.seek(file.getFilePointer() + entry.keySize);
            }

            if (value != null) {
                // seek to the val
                file.seek(file.getFilePointer() + offset);
                // Fills value[offsetBuf .. offsetBuf + lengthBuf); with a null value only the key
                // is read.
                file.readFully(value, offsetBuf, lengthBuf);
            }

        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    public void close()
    {
        // Resetting pageIndex makes the next read after open start at slot 0; the record position
        // is reset by open, not here.
        pageIndex = -1;

        if (page != null) {
            page.release();
            page = null;
        }

        if (file != null) {
            try {
                file.close();
                file = null;

            } catch (Exception e) {
            }
        }
    }
}

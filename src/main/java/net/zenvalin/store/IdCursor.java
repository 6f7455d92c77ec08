/*
 * Walks the records of a FileInfoStore one at a time in id order. loadIds scans every record code
 * while holding the store's shared lock, sorts the codes ascending and sets a starting position
 * for the chosen direction. fetchNext reads the record at that position into a FileInfo and then
 * moves one step forward or back. Each of the two methods opens and closes its own BookmarkStore.
 * The walk ends once the position reaches 0 or goes past the last index.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import java.util.ArrayList;
import java.util.Collections;

public class IdCursor {
    final FileInfoStore store;
    ArrayList ids;
    boolean forward;
    int position;

    public IdCursor(FileInfoStore fileInfoStore) {
        this.store = fileInfoStore;
        this.position = 0;
        this.ids = new ArrayList();
        this.forward = true;
    }

    public ResultCode loadIds(boolean z) {
        ResultCode resultCode = ResultCode.MRET_ERR;
        BookmarkStore bookmarkStore = this.store.newBookmarkStore();
        RecordBuffer recordBuffer = new RecordBuffer();
        try {
            this.forward = z;
            ResultCode resultCode2 = ResultCode.MRET_SUCCESS;
            ResultCode open = bookmarkStore.open();
            if (resultCode2 != open) {
                return open;
            }
            synchronized (this.store.lock) {
                this.ids.clear();
                bookmarkStore.openCursor();
                while (true) {
                    resultCode2 = open;
                    if (!bookmarkStore.readNext(recordBuffer)) {
                        break;
                    }
                    this.ids.add(Integer.valueOf(recordBuffer.getCode()));
                    open = resultCode2;
                }
                bookmarkStore.closeCursor();
                // The natural ascending order is used here, not IdComparator.
                Collections.sort(this.ids);
                // Forward walks start at index 1 and backward walks stop before index 0, so the
                // smallest code is never returned; e.g. codes [0,3,7] forward yield 3 then 7. With
                // fewer than two codes, a position of -1 ends the walk at once.
                if (this.ids.size() < 2) {
                    this.position = -1;
                } else if (z) {
                    this.position = 1;
                } else {
                    this.position = this.ids.size() - 1;
                }
            }
            // resultCode2 carries the successful open result, so a completed scan reports
            // MRET_SUCCESS.
            return resultCode2;
        } finally {
            if (bookmarkStore != null) {
                bookmarkStore.close();
            }
        }
    }

    /**
     * Only the list is cleared, not the position, so fetchNext returns false until loadIds runs
     * again.
     */
    public void reset() {
        this.ids.clear();
    }

    public boolean fetchNext(FileInfo fileInfo) {
        ResultCode resultCode = ResultCode.MRET_ERR;
        BookmarkStore bookmarkStore = this.store.newBookmarkStore();
        RecordBuffer recordBuffer = new RecordBuffer();
        try {
            if (ResultCode.MRET_SUCCESS != bookmarkStore.open()) {
                return false;
            }
            // Records whose read fails are skipped, with the position still advancing, and the
            // first successful read returns true.
            while (this.position > 0 && this.position < this.ids.size()) {
                recordBuffer.setCode(((Integer) this.ids.get(this.position)).intValue());
                ResultCode resultCode2 = ResultCode.MRET_SUCCESS;
                ResultCode readEntry = bookmarkStore.readEntry(recordBuffer);
                // With a null fileInfo the cursor still advances and returns true on a successful
                // read.
                if (resultCode2 == readEntry && fileInfo != null) {
                    fileInfo.setFileId(recordBuffer.getCode());
                    fileInfo.setComment(recordBuffer.getTag());
                    fileInfo.setUrl(recordBuffer.getPath());
                    fileInfo.setHash(recordBuffer.getOwner());
                    fileInfo.setName(recordBuffer.getTitle());
                    fileInfo.setPath(recordBuffer.getNote());
                    fileInfo.setMime(recordBuffer.getLabel());
                    fileInfo.setMd5(recordBuffer.getUrl());
                    fileInfo.setNote(recordBuffer.getBody());
                    // The field mapping matches FileInfoStore.load.
                    fileInfo.setFlags(recordBuffer.getCount());
                }
                if (this.forward) {
                    this.position++;
                } else {
                    this.position--;
                }
                if (ResultCode.MRET_SUCCESS == readEntry) {
                    return true;
                }
            }
            return false;
        } finally {
            if (bookmarkStore != null) {
                bookmarkStore.close();
            }
        }
    }
}

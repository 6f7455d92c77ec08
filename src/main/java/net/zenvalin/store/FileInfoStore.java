/*
 * Reads and writes FileInfo records in a BookmarkStore keyed by a positive integer id. It also
 * keeps a BookmarkLookupDb that maps four strings of a record (hash, mime, path, name) to its id.
 * Each method gets fresh handles from newBookmarkStore or newLookupDb, opens them and closes them
 * before returning, so no handle stays open between calls. save and delete are synchronized on the
 * instance; listIds, nextId and IdCursor scans hold the shared lock field instead. nextId takes
 * new ids from a counter stored in record 0.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import java.io.File;
import java.util.Collections;
import java.util.List;

public class FileInfoStore {
    private static FileInfoStore instance = new FileInfoStore();
    /**
     * Shared with IdCursor, which holds it while scanning. Within this class, listIds holds it
     * during its cursor scan and nextId holds it while updating the counter.
     */
    Object lock = new Object();
    /**
     * Used by listIds to sort the collected ids.
     */
    private IdComparator idComparator;

    /**
     * Returns the id the lookup record carries after findEntry. Returns 0 when all four strings
     * are null or empty, when the lookup db does not open, or when the update fails.
     */
    public int lookupId(String str, String str2, String str3, String str4) {
        int i = 0;
        BookmarkLookupDb lookupDb = null;
        ResultCode resultCode = ResultCode.MRET_ERR;
        // Any one non-empty string out of the four is enough to run the lookup.
        if ((str != null && !str.isEmpty()) || ((str2 != null && !str2.isEmpty()) || ((str3 != null && !str3.isEmpty()) || (str4 != null && !str4.isEmpty())))) {
            try {
                lookupDb = newLookupDb();
                if (ResultCode.MRET_SUCCESS == lookupDb.open()) {
                    LookupRecord lookupRecord = new LookupRecord();
                    lookupRecord.setValues(str, str2, str3, str4);
                    if (ResultCode.MRET_SUCCESS == lookupDb.findEntry(lookupRecord)) {
                        i = lookupRecord.getId();
                    }
                }
            } finally {
                if (lookupDb != null) {
                    lookupDb.close();
                }
            }
        }
        return i;
    }

    /**
     * Returns MRET_ERR_INVALID_PARM for ids of 0 or below. Otherwise it returns the result of
     * open() or deleteRecord(i), whatever the lookup step does.
     */
    public synchronized ResultCode delete(int i) {
        BookmarkLookupDb bookmarkLookupDb = null;
        ResultCode resultCode;
        ResultCode resultCode2 = ResultCode.MRET_ERR;
        if (i <= 0) {
            resultCode = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            BookmarkStore bookmarkStore = null;
            BookmarkLookupDb bookmarkLookupDb2 = null;
            try {
                bookmarkStore = newBookmarkStore();
                resultCode = bookmarkStore.open();
                if (ResultCode.MRET_SUCCESS == resultCode) {
                    RecordBuffer recordBuffer = new RecordBuffer();
                    recordBuffer.setCode(i);
                    // The entry is read before deleteRecord(i) so its owner, label, note and title
                    // are still at hand. If the read fails, the lookup step is skipped.
                    if (ResultCode.MRET_SUCCESS != bookmarkStore.readEntry(recordBuffer)) {
                        recordBuffer = null;
                    }
                    // The return value is the result of deleteRecord; the result of the lookup
                    // addEntry call is not checked.
                    resultCode = bookmarkStore.deleteRecord(i);
                    if (recordBuffer != null) {
                        bookmarkLookupDb2 = newLookupDb();
                        if (ResultCode.MRET_SUCCESS == bookmarkLookupDb2.open()) {
                            // Passes the deleted record's owner, label, note and title, which are
                            // the four buffer fields that save uses as the lookup key.
                            bookmarkLookupDb2.addEntry(recordBuffer.getOwner(), recordBuffer.getLabel(), recordBuffer.getNote(), recordBuffer.getTitle());
                            bookmarkLookupDb2.close();
                        } else {
                            // A lookup db that failed to open is handed to bookmarkLookupDb so the
                            // code after the try still closes it.
                            bookmarkLookupDb = bookmarkLookupDb2;
                        }
                    }
                }
            } catch (Throwable th) {
                if (bookmarkStore != null) {
                    bookmarkStore.close();
                }
                if (bookmarkLookupDb2 != null) {
                    bookmarkLookupDb2.close();
                }
                throw th;
            }
            if (bookmarkStore != null) {
                bookmarkStore.close();
            }
            if (bookmarkLookupDb != null) {
                bookmarkLookupDb.close();
            }
        }
        return resultCode;
    }

    /**
     * Returns MRET_ERR_INVALID_PARM for an id of 0 or below or a null fileInfo; otherwise it
     * returns the result of open or readEntry. fileInfo is filled only when readEntry succeeds, so
     * on failure it keeps its earlier values.
     */
    public ResultCode load(int i, FileInfo fileInfo) {
        BookmarkStore bookmarkStore = null;
        ResultCode resultCode = ResultCode.MRET_ERR;
        ResultCode open;
        if (i > 0 && fileInfo != null) {
            try {
                bookmarkStore = newBookmarkStore();
                open = bookmarkStore.open();
                if (ResultCode.MRET_SUCCESS == open) {
                    RecordBuffer recordBuffer = new RecordBuffer();
                    recordBuffer.setCode(i);
                    open = bookmarkStore.readEntry(recordBuffer);
                    if (ResultCode.MRET_SUCCESS == open && fileInfo != null) {
                        // The mapping is fixed and mirrors save: tag→comment, path→url,
                        // owner→hash, title→name, note→path, label→mime, url→md5, body→note,
                        // count→flags.
                        fileInfo.setFileId(recordBuffer.getCode());
                        fileInfo.setComment(recordBuffer.getTag());
                        fileInfo.setUrl(recordBuffer.getPath());
                        fileInfo.setHash(recordBuffer.getOwner());
                        fileInfo.setName(recordBuffer.getTitle());
                        fileInfo.setPath(recordBuffer.getNote());
                        fileInfo.setMime(recordBuffer.getLabel());
                        fileInfo.setMd5(recordBuffer.getUrl());
                        fileInfo.setNote(recordBuffer.getBody());
                        fileInfo.setFlags(recordBuffer.getCount());
                    }
                }
            } finally {
                if (bookmarkStore != null) {
                    bookmarkStore.close();
                }
            }
        } else {
            open = ResultCode.MRET_ERR_INVALID_PARM;
        }
        return open;
    }

    /**
     * Appends the codes of matching records to list, then sorts the whole list with IdComparator,
     * including entries that were already in it. A null list returns MRET_ERR_INVALID_PARM before
     * the store opens; the finally block still closes the store.
     */
    public ResultCode listIds(List list, String str, boolean z, boolean z2) {
        ResultCode resultCode = ResultCode.MRET_ERR;
        BookmarkStore bookmarkStore = newBookmarkStore();
        RecordBuffer recordBuffer = new RecordBuffer();
        ResultCode open;
        try {
            if (list == null) {
                return ResultCode.MRET_ERR_INVALID_PARM;
            }
            open = bookmarkStore.open();
            if (ResultCode.MRET_SUCCESS != open) {
                return open;
            }
            synchronized (this.lock) {
                bookmarkStore.openCursor();
                while (bookmarkStore.readNext(recordBuffer)) {
                    int code = recordBuffer.getCode();
                    int count = recordBuffer.getCount();
                    String owner = recordBuffer.getOwner();
                    File file = new File(recordBuffer.getTitle());
                    // A record is kept when its code is positive, and either the upper 16 bits of
                    // count are nonzero or the code is above 1073741823 (0x3FFFFFFF), and the
                    // owner test passes. With str null any owner passes. Otherwise the owner must
                    // equal str, or, when z is set, be empty with either z2 set or a file at the
                    // title path present. Example: str="a", z=true, z2=false, owner="" keeps the
                    // record only if new File(title).exists().
                    if (code > 0 && (FileInfo.extractHighBits(count) != 0 || 1073741823 < code)
                            && (str == null || str.equals(owner) || z && owner.isEmpty() && (z2 || file.exists()))) {
                        list.add(Integer.valueOf(code));
                    }
                }
                bookmarkStore.closeCursor();
            }
            Collections.sort(list, this.idComparator);
        } finally {
            if (bookmarkStore != null) {
                bookmarkStore.close();
            }
        }
        return open;
    }

    public synchronized ResultCode save(FileInfo fileInfo) {
        ResultCode resultCode;
        // Ids must be positive, so a FileInfo whose id was never set is rejected.
        if (fileInfo == null || fileInfo.getFileId() <= 0) {
            resultCode = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            BookmarkStore bookmarkStore = newBookmarkStore();
            resultCode = bookmarkStore.open();
            if (ResultCode.MRET_SUCCESS == resultCode) {
                RecordBuffer recordBuffer = new RecordBuffer();
                recordBuffer.setCode(fileInfo.getFileId());
                BookmarkLookupDb bookmarkLookupDb = null;
                try {
                    resultCode = bookmarkStore.readEntry(recordBuffer);
                    // Read errors other than "no such record" are returned at once; the finally
                    // block still closes the store.
                    if (ResultCode.MRET_SUCCESS != resultCode && ResultCode.MRET_ERR_NO_EXIST != resultCode) {
                        return resultCode;
                    }
                    // The code is set again before copying, so the record written carries
                    // fileInfo's id whatever readEntry left in the buffer.
                    recordBuffer.setCode(fileInfo.getFileId());
                    recordBuffer.setTag(fileInfo.getComment());
                    recordBuffer.setPath(fileInfo.getUrl());
                    recordBuffer.setOwner(fileInfo.getHash());
                    recordBuffer.setTitle(fileInfo.getName());
                    recordBuffer.setNote(fileInfo.getPath());
                    recordBuffer.setLabel(fileInfo.getMime());
                    recordBuffer.setUrl(fileInfo.getMd5());
                    recordBuffer.setBody(fileInfo.getNote());
                    recordBuffer.setCount((long) fileInfo.getFlags());
                    // A missing record goes through insertEntry and an existing one through
                    // updateEntry. The lookup step runs only if that call succeeded.
                    if (ResultCode.MRET_ERR_NO_EXIST == resultCode) {
                        resultCode = bookmarkStore.insertEntry(recordBuffer);
                    } else {
                        resultCode = bookmarkStore.updateEntry(recordBuffer);
                    }
                    if (ResultCode.MRET_SUCCESS == resultCode) {
                        bookmarkLookupDb = newLookupDb();
                        if (ResultCode.MRET_SUCCESS == bookmarkLookupDb.open()) {
                            LookupRecord lookupRecord = new LookupRecord();
                            // The four strings go in the same order as lookupId takes its
                            // arguments: hash, mime, path, name.
                            lookupRecord.setValues(fileInfo.getHash(), fileInfo.getMime(), fileInfo.getPath(), fileInfo.getName());
                            lookupRecord.setId(fileInfo.getFileId());
                            // insertEntry is called only when updateEntry does not report
                            // MRET_SUCCESS.
                            if (ResultCode.MRET_SUCCESS != bookmarkLookupDb.updateEntry(lookupRecord)) {
                                bookmarkLookupDb.insertEntry(lookupRecord);
                            }
                            bookmarkLookupDb.close();
                            // Setting the handle to null after close stops the finally block from
                            // closing it a second time.
                            bookmarkLookupDb = null;
                        }
                    }
                } finally {
                    if (bookmarkStore != null) {
                        bookmarkStore.close();
                    }
                    if (bookmarkLookupDb != null) {
                        bookmarkLookupDb.close();
                    }
                }
            } else {
                // When open fails, the store is still closed and the open result is returned.
                bookmarkStore.close();
            }
        }
        return resultCode;
    }

    /**
     * Returns null when loading the ids fails. z picks the walk direction: true walks forward.
     */
    public IdCursor cursor(boolean z) {
        IdCursor idCursor = new IdCursor(this);
        return ResultCode.MRET_SUCCESS != idCursor.loadIds(z) ? null : idCursor;
    }

    /**
     * Every method gets its store objects through this factory and newLookupDb, so a subclass can
     * override them to supply other stores.
     */
    protected BookmarkStore newBookmarkStore() {
        return new BookmarkStore();
    }

    protected BookmarkLookupDb newLookupDb() {
        return new BookmarkLookupDb();
    }

    public FileInfo newRecord() {
        return new FileInfo();
    }

    /**
     * Returns a new id, or 0 when any read, insert or update fails or an exception is thrown.
     */
    public int nextId() {
        int id = 1;
        BookmarkStore bookmarkStore = newBookmarkStore();
        RecordBuffer recordBuffer = new RecordBuffer();
        // record 0 holds the id counter
        recordBuffer.setCode(0);
        bookmarkStore.open();
        int newId = 0;
        try {
            synchronized (this.lock) {
                ResultCode readEntry = bookmarkStore.readEntry(recordBuffer);
                // When record 0 is missing, it is created with label 2 and note 0, and this call
                // returns 1.
                if (ResultCode.MRET_ERR_NO_EXIST == readEntry) {
                    recordBuffer.setLabel(2);
                    recordBuffer.setNote(0);
                    newId = ResultCode.MRET_SUCCESS != bookmarkStore.insertEntry(recordBuffer) ? 0 : id;
                } else if (ResultCode.MRET_SUCCESS != readEntry) {
                    newId = 0;
                } else {
                    // Otherwise the id is the note field masked to 30 bits, and the label gets the
                    // following value, which wraps to 1 after 1073741823; e.g. a note of 5 gives
                    // id 5 and label 6.
                    id = recordBuffer.getNoteAsInt() & 0x3fffffff;
                    if (id == 1073741823) {
                        recordBuffer.setLabel(1);
                    } else {
                        recordBuffer.setLabel(id + 1);
                    }
                    newId = ResultCode.MRET_SUCCESS != bookmarkStore.updateEntry(recordBuffer) ? 0 : id;
                }
                // If a record already exists under the new id, deleteRecord is called on its code,
                // as delete() does.
                if (newId > 0) {
                    recordBuffer.setCode(newId);
                    if (ResultCode.MRET_SUCCESS == bookmarkStore.readEntry(recordBuffer)) {
                        bookmarkStore.deleteRecord(recordBuffer.getCode());
                    }
                }
                // Returning inside the synchronized block still runs the finally block, so the
                // store is always closed.
                return newId;
            }
        } catch (Exception e) {
            // Exceptions are printed and reported to the caller as an id of 0.
            e.printStackTrace();
            return 0;
        } finally {
            bookmarkStore.close();
        }
    }

    /**
     * The constructor is protected, so subclasses can still create instances.
     */
    protected FileInfoStore() {
        this.idComparator = new IdComparator();
    }
}

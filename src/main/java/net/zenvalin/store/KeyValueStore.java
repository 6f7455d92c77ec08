/*
 * Public entry point for the name/value table kept by KeyValueDb. Each call gets a fresh
 * KeyValueDb from openStore, opens it, does one lookup, save or remove, and closes it again. save
 * and remove are synchronized on the instance; lookup is not. Null or empty names are rejected
 * with MRET_ERR_INVALID_PARM before any database is opened.
 */
package net.zenvalin.store;

import app.archive.ResultCode;

public class KeyValueStore {
    private static KeyValueStore instance = new KeyValueStore();
    private Object lock;

    protected KeyValueStore() {
        this.lock = new Object();
    }

    /**
     * Returns the open or readRecord result. The entry is filled only when the read succeeds and
     * the entry is not null. Key and value are decoded from the buffer, so a name over 1024 bytes
     * comes back cut short and the value holds at most 32 bytes.
     */
    public ResultCode lookup(String str, KeyValueEntry keyValueEntry) {
        ResultCode resultCode = ResultCode.MRET_ERR;
        if (str == null || str.isEmpty()) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        KeyValueDb keyValueDb = null;
        try {
            keyValueDb = openStore();
            ResultCode resultCode2 = ResultCode.MRET_SUCCESS;
            ResultCode open = keyValueDb.open();
            if (resultCode2 != open) {
                return open;
            }
            KeyBuffer keyBuffer = new KeyBuffer();
            keyBuffer.setName(str);
            ResultCode resultCode3 = ResultCode.MRET_SUCCESS;
            ResultCode readRecord = keyValueDb.readRecord(keyBuffer);
            if (resultCode3 != readRecord || keyValueEntry == null) {
                return readRecord;
            }
            keyValueEntry.setKey(keyBuffer.getName());
            keyValueEntry.setValue(keyBuffer.getKey());
            return readRecord;
        } finally {
            if (keyValueDb != null) {
                keyValueDb.close();
            }
        }
    }

    public synchronized ResultCode remove(String str) {
        ResultCode resultCode;
        KeyValueDb keyValueDb = null;
        ResultCode resultCode2 = ResultCode.MRET_ERR;
        if (str != null && !str.isEmpty()) {
            try {
                keyValueDb = openStore();
                resultCode = keyValueDb.open();
                // If open fails, its code is returned, and the finally block still closes the
                // handle.
                if (ResultCode.MRET_SUCCESS == resultCode) {
                    return keyValueDb.removeKey(str);
                }
            } finally {
                if (keyValueDb != null) {
                    keyValueDb.close();
                }
            }
        } else {
            resultCode = ResultCode.MRET_ERR_INVALID_PARM;
        }
        return resultCode;
    }

    public synchronized ResultCode save(KeyValueEntry keyValueEntry) {
        ResultCode resultCode;
        // getKey cannot return null because the entry's key starts empty and setKey ignores null.
        if (keyValueEntry == null || keyValueEntry.getKey().isEmpty()) {
            resultCode = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            KeyValueDb openStore = openStore();
            resultCode = openStore.open();
            if (ResultCode.MRET_SUCCESS == resultCode) {
                KeyBuffer keyBuffer = new KeyBuffer();
                keyBuffer.setName(keyValueEntry.getKey());
                try {
                    resultCode = openStore.readRecord(keyBuffer);
                    // Read errors other than "no such record" are returned at once; the finally
                    // block still closes the handle.
                    if (ResultCode.MRET_SUCCESS != resultCode && ResultCode.MRET_ERR_NO_EXIST != resultCode) {
                        return resultCode;
                    }
                    // Name and value are written again after the read, so the stored record
                    // carries the entry's own values; a value longer than 32 bytes is cut short.
                    keyBuffer.setName(keyValueEntry.getKey());
                    keyBuffer.setKey(keyValueEntry.getValue());
                    // A missing name goes through insertRecord and an existing one through
                    // updateRecord.
                    if (ResultCode.MRET_ERR_NO_EXIST == resultCode) {
                        resultCode = openStore.insertRecord(keyBuffer);
                    } else {
                        resultCode = openStore.updateRecord(keyBuffer);
                    }
                } finally {
                    openStore.close();
                }
            }
        }
        return resultCode;
    }

    /**
     * Each call returns a new KeyValueDb with no directory, whose constructor creates
     * fileInfoDB.db if it is missing.
     */
    protected KeyValueDb openStore() {
        return new KeyValueDb();
    }

    public KeyValueEntry newEntry() {
        return new KeyValueEntry(this);
    }
}

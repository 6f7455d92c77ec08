/*
 * Stores and retrieves owner name/value pairs in an on-disk record file. Each public operation
 * gets a fresh FileOwnerStore from createStore, opens it, does one read, insert, update or delete,
 * and closes it before returning, so no handle is kept between calls. Results are ResultCode
 * values: a null or empty name gives MRET_ERR_INVALID_PARM, and codes from the store are passed
 * back unchanged. OwnerInfo carries data to and from callers, and OwnerRecord holds the
 * fixed-width bytes that the store reads and writes.
 */
package net.zenvalin.store;

import static app.archive.ResultCode.MRET_ERR;
import static app.archive.ResultCode.MRET_ERR_INVALID_PARM;
import static app.archive.ResultCode.MRET_ERR_NO_EXIST;
import static app.archive.ResultCode.MRET_SUCCESS;

import app.archive.ResultCode;

public class FileOwnerManager {

    /**
     * One shared manager, built once in the static initializer. The constructor is protected, so
     * subclasses can still be created, for example to override createStore.
     */
    private static FileOwnerManager instance;

    static {

        instance = new FileOwnerManager();

    }

    protected FileOwnerManager() {

    }

    /**
     * Deletes the record keyed by the owner name. Like saveOwner, it is synchronized on the
     * manager, so a removal cannot interleave with a save's read-then-write sequence on the same
     * manager.
     */
    public synchronized ResultCode removeOwner(String owner) {
        ResultCode opRet = MRET_ERR;
        FileOwnerStore store = null;
        try {
            if (owner != null) {
                if (!owner.isEmpty()) {
                    store = createStore();
                    opRet = MRET_SUCCESS;
                    opRet = store.open();
                    if (MRET_SUCCESS == opRet) {
                        opRet = store.removeOwner(owner);
                    }
                } else {
                    opRet = MRET_ERR_INVALID_PARM;
                }
            } else {
                opRet = MRET_ERR_INVALID_PARM;
            }
        } finally {
            if (store != null) {
                store.close();
            }
        }

        return(opRet);
    }

    /**
     * Reads the record keyed by name and, only on MRET_SUCCESS, copies its decoded name and value
     * into info. A null info is accepted, so the call can serve as a pure existence check; when
     * the read fails, the store's code is returned unchanged.
     */
    public ResultCode loadOwner(String name, OwnerInfo info) {
        ResultCode opRet = MRET_ERR;
        FileOwnerStore store = null;
        try {
            if (name != null) {
                if (!name.isEmpty()) {
                    store = createStore();
                    opRet = MRET_SUCCESS;
                    opRet = store.open();
                    if (MRET_SUCCESS == opRet) {
                        // setName encodes the name as UTF-8 into the same 1024-byte key form used
                        // on insert, so the lookup matches stored keys.
                        OwnerRecord record = new OwnerRecord();
                        record.setName(name);
                        opRet = MRET_SUCCESS;
                        opRet = store.readRecord(record);
                        if (MRET_SUCCESS == opRet) {
                            if (info != null) {
                                info.setName(record.getName());
                                info.setValue(record.getValue());
                            }
                        }
                    }
                } else {
                    opRet = MRET_ERR_INVALID_PARM;
                }
            } else {
                opRet = MRET_ERR_INVALID_PARM;
            }
        } finally {
            if (store != null) {
                store.close();
            }
        }

        return(opRet);
    }

    /**
     * Acts as an upsert: it reads first, inserts when the store reports MRET_ERR_NO_EXIST and
     * updates on MRET_SUCCESS. Any other read result is returned without writing. OwnerRecord cuts
     * the name to 1024 bytes and the value to 64.
     */
    public synchronized ResultCode saveOwner(OwnerInfo info) {
        ResultCode opRet = MRET_ERR;
        if (info != null) {
            // getName cannot be null here, because OwnerInfo starts with an empty name and its
            // setter ignores null.
            if (!info.getName().isEmpty()) {
                FileOwnerStore store = createStore();
                opRet = store.open();
                if (MRET_SUCCESS == opRet) {
                    OwnerRecord record = new OwnerRecord();
                    record.setName(info.getName());
                    opRet = MRET_SUCCESS;
                    try {
                        opRet = store.readRecord(record);
                        if (MRET_SUCCESS == opRet || MRET_ERR_NO_EXIST == opRet) {
                            record.setName(info.getName());
                            record.setValue(info.getValue());
                            if (MRET_ERR_NO_EXIST == opRet) {
                                opRet = store.insert(record);
                            } else {
                                opRet = store.update(record);
                            }
                        }
                    } finally {
                        if (store != null) {
                            store.close();
                        }
                    }

                }
            } else {
                opRet = MRET_ERR_INVALID_PARM;
            }
        } else {
            opRet = MRET_ERR_INVALID_PARM;
        }

        return(opRet);
    }

    protected FileOwnerStore createStore() {

        return(new FileOwnerStore());

    }

    public OwnerInfo newInfo() {
        return(new OwnerInfo(this));
    }

}

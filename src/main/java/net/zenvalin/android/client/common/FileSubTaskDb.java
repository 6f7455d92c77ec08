/*
 * Maps a subtask index to a database file in a directory, either the base FileSubTask.db or one of
 * 80 numbered FileSubTaskN.db files, and offers helpers that work over all of those files. The
 * static pathFor and the instance getDbPath apply the same rule, the first with explicit arguments
 * and the second with the index, limit and directory stored by the constructor. totalSize and
 * verifyAll walk indexes 0 to 80 with no limit, which reaches the base file and each numbered file
 * once, since 80 wraps to FileSubTask0.db.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import net.zenvalin.store.SubtaskDatabase;

import java.io.File;

public class FileSubTaskDb extends SubtaskDatabase {

    /**
     * Subtask index; zero or negative selects the base file.
     */
    int index = 0;

    /**
     * Indexes from 1 up to this value share the base file; zero or negative turns that sharing
     * off.
     */
    int limit = 0;

    public FileSubTaskDb(File dbPath, int index, int backupInc) {
        this.index = index;
        this.limit = backupInc;
        setDirectory(dbPath);
    }

    public static long totalSize(File dbPath) {
        long size = 0;
        if (null != dbPath) {
            for ( int i = 0; i <= 80; i++ ) {
                try {
                    File fSub = new File(FileSubTaskDb.pathFor(dbPath, i, 0));
                    if (fSub.exists()) {
                        if (fSub.isFile()) {
                            // Only regular files count, so a directory with a matching name adds
                            // nothing.
                            size += fSub.length();
                        }
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        return size;
    }

    private static String pathAt(File dbPath, int index) {
        // A negative index names the base file; pathFor and getDbPath pass -1 for it.
        if (index < 0) {
            return new File(dbPath, "FileSubTask.db").getAbsolutePath();
        } else {
            return new File(dbPath, String.format("FileSubTask%d.db", index)).getAbsolutePath();
        }
    }

    // indexes above the limit (or any positive index without a limit) map onto one of 80 numbered files
    public static String pathFor(File dbPath, int index, int backupInc) {
        // For example, index 85 with backupInc 10 gives FileSubTask5.db, while index 5 with
        // backupInc 10 gives FileSubTask.db.
        if (null == dbPath) {
            return null;
        } else {
            if (index <= 0) {
                return pathAt(dbPath, -1);
            }
            if ((backupInc <= 0) || (index > backupInc)) {
                return pathAt(dbPath, (index % 80));
            } else {
                return pathAt(dbPath, -1);
            }
        }
    }

    public static ResultCode verifyAll(File dbPath) {
        ResultCode iRet = ResultCode.MRET_SUCCESS;
        if (null == dbPath) {
            iRet = ResultCode.MRET_ERR_INVALID_PATH;
        } else {
            iRet = ResultCode.MRET_SUCCESS;
            FileSubTaskDb db = null;
            for ( int i = 0; i <= 80; i++ ) {
                db = null;
                try {
                    File fSub = new File(FileSubTaskDb.pathFor(dbPath, i, 0));
                    if (fSub.exists()) {
                        db = new FileSubTaskDb(dbPath, i, 0);
                        // Each existing file whose open succeeds is deleted; per-file exceptions
                        // are only printed, so the result stays MRET_SUCCESS whenever dbPath is
                        // not null.
                        if (ResultCode.MRET_SUCCESS == db.open()) {
                            db.deleteFile();
                        }
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the file even when open or deleteFile throws.
                    if (null != db) db.closeDatabase();
                }
            }
        }

        return iRet;
    }

    @Override
    protected String getDbPath() {
        // Same mapping as pathFor, driven by the constructor's index and limit and the directory
        // field.
        if (null == directory) {
            return null;
        } else {
            if (index <= 0) {
                return pathAt(directory, -1);
            }
            if ((limit <= 0) || (index > limit)) {
                return pathAt(directory, (index % 80));
            } else {
                return pathAt(directory, -1);
            }
        }
    }
}

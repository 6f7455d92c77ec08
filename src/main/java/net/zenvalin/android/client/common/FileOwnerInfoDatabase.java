/*
 * File-owner store kept in FileOwnerInfoDB.db inside the given directory, or with a null path when
 * the directory is null.
 */
package net.zenvalin.android.client.common;

import java.io.File;

public class FileOwnerInfoDatabase extends net.zenvalin.store.FileOwnerStore {

    public FileOwnerInfoDatabase(File dbDir) {
        super(dbDir);
    }

    @Override
    protected String getDbPath() {
        return (directory == null) ? null : new File(directory,"FileOwnerInfoDB.db").getAbsolutePath();
    }

}

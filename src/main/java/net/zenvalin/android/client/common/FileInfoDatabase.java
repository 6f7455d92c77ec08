/*
 * Key-value database kept in FileInfoDB.db under the given directory; a null directory yields a
 * null path.
 */
package net.zenvalin.android.client.common;

import java.io.File;

public class FileInfoDatabase extends net.zenvalin.store.KeyValueDb {

    public FileInfoDatabase(File dbDir) {
        super(dbDir);
    }

    @Override
    protected String getDbPath() {
        return (dir == null) ? null : new File(dir,"FileInfoDB.db").getAbsolutePath();
    }

}

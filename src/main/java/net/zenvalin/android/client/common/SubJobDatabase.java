/*
 * Subtask database stored in SubJobInfo.db under a directory; getDatabasePath returns that file's
 * absolute path, or null without a directory, and getDbPath uses the inherited directory.
 */
package net.zenvalin.android.client.common;

import net.zenvalin.store.SubtaskDatabase;

import java.io.File;

public class SubJobDatabase extends SubtaskDatabase
{
    public SubJobDatabase(File storeDir)
    {
        super(storeDir);
    }

    public static String getDatabasePath(File storeDir)
    {
        if (storeDir == null) return null;

        final String DB_FILE = "SubJobInfo.db";

        return new File(storeDir, DB_FILE).getAbsolutePath();
    }

    @Override
    protected String getDbPath()
    {
        return getDatabasePath(directory);
    }
}

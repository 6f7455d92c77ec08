/*
 * Process-wide singleton that keeps file lists per path and account, together with the path and
 * account pair marked as current. putList and getList join the path and account with a tab into a
 * single Hashtable key; for example "/docs" and "acct1" become "/docs\tacct1". The current pair is
 * read and written under a private lock, while the Hashtable synchronizes its own operations.
 */
package net.zenvalin.android.client.common;

import java.util.Hashtable;
import java.util.List;

//================================================================================
public class ListCache {

    //--------------------------------------------------------------------------------
    private static ListCache instance = new ListCache();
    /**
     * Holds the List references that putList received, and getList hands back those same objects.
     */
    private Hashtable cache = new Hashtable();
    private Object lock = new Object();
    private String currentDir = "";
    private String currentAccount = null;

    //--------------------------------------------------------------------------------
    public static ListCache getInstance() {
        return instance;
    }

    //--------------------------------------------------------------------------------
    private ListCache() {
    }

    //--------------------------------------------------------------------------------
    public void clear() {
        // Drops every stored list but leaves the current pair untouched.
        cache.clear();
    }

    //--------------------------------------------------------------------------------
    public void setCurrent(String path, String account) {
        synchronized (lock) {
            currentAccount = account;
            currentDir = path;
        } // synchronized
    }

    //--------------------------------------------------------------------------------
    public boolean isCurrent(String path, String account) {
        boolean ret = false;

        synchronized (lock) {
            do {
                // Any null, stored or given, makes the answer false. Because currentAccount starts
                // as null, isCurrent is false until setCurrent receives non-null values.
                if ((null == currentAccount) || (null == currentDir) || (null == path) || (null == account))
                    break;

                if (!currentAccount.equals(account) || !currentDir.equals(path))
                    break;

                ret = true;

            } while (false);
        } // synchronized

        return ret;
    }

    //--------------------------------------------------------------------------------
    public boolean putList(String path, String account, List files) {
        boolean ret = true;

        do {
            // Null inputs return false and store nothing. Storing the same pair again replaces the
            // earlier list.
            if ((null == path) || (null == account) || (null == files)) {
                ret = false;
                break;
            }

            cache.put(new StringBuilder(path).append('\t').append(account).toString(), files);

        } while (false);

        return ret;
    }

    //--------------------------------------------------------------------------------
    public List getList(String path, String account) {
        // Returns null for null inputs or for a pair that was never stored.
        return (null != path) && (null != account) ? (List) cache.get(new StringBuilder(path).append('\t').append(account).toString()) : null;
    }

} //ListCache

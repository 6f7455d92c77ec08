/*
 * Keeps an in-memory table of entries keyed by directory path and name, and mirrors each change
 * into a ShareInfoDb store opened fresh for every operation. load rebuilds the table from the
 * store's cursor. storeEntry and removeEntry write to the store first and change the table only
 * after the store succeeds, unless cacheOnly skips the store. lookupEntry walks up parent
 * directories to find the nearest matching entry. The listing and checking methods scan the whole
 * table, split each key with splitLines and compare it with a path normalized by toDirPath. Every
 * scan and change synchronizes on the table object.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.archive.TextUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.zenvalin.response.DirectoryListResponse;
import net.zenvalin.response.FileEntryResponse;

public class PathCache {

    /**
     * One shared object is created when the class loads. The constructor is protected, so other
     * objects can only be made from this package or by subclasses.
     */
    static PathCache instance = new PathCache();

    // key: "<dir path>\n<name>", value: "<access flags>\n<timestamp>"
    private Hashtable<String, String> entries = new Hashtable<>();
    /**
     * load sets this after filling the table, and clear resets it. While it is set, load(false)
     * returns at once without reading the store.
     */
    boolean initialized = false;

    protected PathCache() {
    }

    /**
     * Copies the newline-separated pieces of line into the fixed-size parts array, dropping any
     * pieces beyond parts.length and filling missing slots with "". Example with parts of length
     * 2: "/a/\nx" gives ["/a/", "x"], and "/a/" gives ["/a/", ""]. Because String.split drops
     * trailing empty pieces, "/a/\n" also gives ["/a/", ""]. A null line or a null array returns
     * MRET_ERR_INVALID_PARM and leaves parts untouched.
     */
    static ResultCode splitLines(String line, String[] parts) {
        if (line != null && parts != null) {
            int i;
            String[] array = line.split("\n");
            if (array == null) {
                array = new String[0];
            }
            for (i = 0; i < array.length && i < parts.length; ++i) {
                parts[i] = array[i];
            }
            // Slots with no matching piece are blanked, so values left over from an earlier call
            // on the same array never leak into this result.
            for (; i < parts.length; ++i) {
                parts[i] = "";
            }
            return ResultCode.MRET_SUCCESS;
        }
        return ResultCode.MRET_ERR_INVALID_PARM;
    }

    /**
     * Builds the directory form used in every key: TextUtil.toUnixSeparators, then trim, then a
     * trailing '/' if one is missing. Example: "/srv/share " becomes "/srv/share/". An empty or
     * all-blank input stays "", which also ends the parent walk in lookupEntry.
     */
    protected static String toDirPath(String path) {
        String result = TextUtil.toUnixSeparators(path).trim();
        int end = result.length();
        if (!result.isEmpty() && '/' != result.charAt(end - 1)) {
            result = result.concat("/");
        }
        return result;
    }

    /**
     * Produces the same "dir\nname" layout that storeEntry writes, so lookupEntry can build keys
     * with it. A null argument becomes "", so the result always contains exactly one added
     * newline.
     */
    static String joinLines(String str, String str2) {
        StringBuffer buffer = new StringBuffer();
        if (str == null) {
            str = "";
        }
        if (str2 == null) {
            str2 = "";
        }
        buffer.append(str).append('\n').append(str2);
        return buffer.toString();
    }

    /**
     * A positive epoch-seconds deadline counts as expired once the current time in whole seconds
     * reaches it. Zero or negative values never expire. Example: with seconds = 100, the result
     * becomes true as soon as currentTimeMillis()/1000 is 100 or more.
     */
    public static boolean isExpired(long seconds) {
        return (0 < seconds) && (System.currentTimeMillis() / 1000 >= seconds);
    }

    /**
     * Fills the caller's list with one page of entries whose directory part equals
     * toDirPath(path), in Hashtable iteration order. Every match counts toward index. The first
     * offset matches are skipped, the next length matches are added, and a negative length adds
     * all remaining ones. Example: offset 2 and length 3 skip matches 0 and 1, add matches 2 to 4,
     * and only count match 5 onward. With a holder, the scan runs to the end and holder.count
     * receives the total number of matches. Without one, it stops at the first match past the
     * page.
     */
    public ResultCode listEntries(String path, int offset, int length, List entries, IntHolder holder) {
        int index = 0;
        TaskInfo info = null;
        ResultCode rtn = ResultCode.MRET_SUCCESS;
        String[] parts = new String[2];
        parts[0] = "";
        parts[1] = "";
        if (path == null) {
            rtn = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            path = TextUtil.nonNullOrDefault(path, "", false);
            String normalized = toDirPath(path);
            // The list parameter hides the field, so this clears the caller's list. The table
            // itself is always reached through this.entries.
            entries.clear();
            if (holder != null) {
                holder.count = 0;
            }
            synchronized (this.entries) {
                Map.Entry<String, String> pair;
                for (Iterator<Map.Entry<String, String>> it = this.entries.entrySet().iterator(); it.hasNext(); ) {
                    pair = it.next();
                    String name = pair.getKey();
                    String flags = pair.getValue();
                    rtn = splitLines(name, parts);
                    if (ResultCode.MRET_SUCCESS != rtn) {
                        continue;
                    }
                    if (!parts[0].equals(normalized)) {
                        continue;
                    }
                    name = parts[1];
                    // A TaskInfo is reused while matches are being skipped. A new one is made only
                    // after the previous one has been handed over to the list.
                    if (info == null) {
                        info = new TaskInfo();
                    }
                    // The group is the path exactly as the caller passed it, not the normalized
                    // key form.
                    info.group = path;
                    info.name = name;
                    rtn = splitLines(flags, parts);
                    if (ResultCode.MRET_SUCCESS != rtn) {
                        continue;
                    }
                    // index advances only after the value has split, so offset and the reported
                    // count both refer to entries that reached this point.
                    if (index < offset) {
                        ++index;
                        continue;
                    }
                    if (length < 0 || index < offset + length) {
                        ++index;
                        // The first value line holds the access flags. The second is read as the
                        // size, and text that is not a number gives 0.
                        info.flags = new AccessFlags();
                        AccessFlags.parseFlags(parts[0], info.flags);
                        try {
                            info.size = Long.parseLong(parts[1]);
                        } catch (Exception e) {
                            info.size = 0;
                        }
                        entries.add(info);
                        info = null;
                        continue;
                    }
                    ++index;
                    if (holder == null) {
                        break;
                    }
                }
            }
            if (holder != null) {
                holder.count = index;
            }
            // The result is success whatever the last split returned. Entries that were skipped
            // never turn into an error.
            rtn = ResultCode.MRET_SUCCESS;
        }
        return rtn;
    }

    /**
     * Has two modes. With an empty serverName, it collects every entry named baseName whose
     * directory exists on disk, keeping only the topmost ones. With a directory as serverName, it
     * first looks up the entry covering serverName and baseName. Only if that entry has the lock
     * flag and a timestamp that is unset or past does it collect existing descendant directories
     * named baseName, using the same topmost-only reduction.
     */
    public ResultCode listDirectories(String serverName, String baseName, List entries) {
        ResultCode rtn = ResultCode.MRET_SUCCESS;
        String[] parts = new String[2];
        parts[0] = "";
        parts[1] = "";
        if (serverName.isEmpty()) {
            entries.clear();
            TaskInfo info = null;
            synchronized (this.entries) {
                Map.Entry<String, String> pair;
                for (Iterator<Map.Entry<String, String>> it = this.entries.entrySet().iterator(); it.hasNext(); ) {
                    pair = it.next();
                    String key = pair.getKey();
                    String value = pair.getValue();
                    if (ResultCode.MRET_SUCCESS != splitLines(key, parts)) {
                        continue;
                    }
                    if (!parts[1].equals(baseName)) {
                        continue;
                    }
                    // The key is converted to native separators so File can test the directory,
                    // and is converted back at 167 so that every group in the list uses '/'.
                    key = TextUtil.toNativeSeparators(parts[0]);
                    File f = new File(key);
                    if (!f.isDirectory()) {
                        continue;
                    }
                    key = TextUtil.toUnixSeparators(key);
                    int i = 0;
                    boolean reset = true;
                    // skip directories already covered by a listed parent, drop listed children
                    while (true) {
                        if (i < entries.size()) {
                            TaskInfo test = (TaskInfo) entries.get(i);
                            if (test != null && test.group != null) {
                                if (test.group.equals(key)) {
                                    reset = false;
                                    break;
                                }
                                if (test.group.length() <= key.length()) {
                                    int idx = key.indexOf(test.group);
                                    if (0 <= idx) {
                                        reset = false;
                                        break;
                                    }
                                } else {
                                    int idx = test.group.indexOf(key);
                                    if (0 <= idx) {
                                        entries.remove(i);
                                        --i;
                                    }
                                }
                            }
                            i++;
                            continue;
                        }
                        break;
                    }

                    // Only keys not covered by a listed directory reach here. Their flags and size
                    // come from the value lines, and a value that cannot be read leaves those
                    // fields as they were created.
                    if (reset) {
                        if (info == null) {
                            info = new TaskInfo();
                        }
                        info.group = key;
                        info.name = baseName;
                        if (ResultCode.MRET_SUCCESS == splitLines(value, parts)) {
                            info.flags = new AccessFlags();
                            AccessFlags.parseFlags(parts[0], info.flags);
                            try {
                                info.size = Long.parseLong(parts[1]);
                            } catch (Exception e) {
                                info.size = 0;
                            }
                        }
                        if (reset) {
                            entries.add(info);
                            info = null;
                        }
                    }
                }
            }
        } else {
            File dir = new File(serverName);
            if (dir.isDirectory()) {
                TaskStatus status = new TaskStatus();
                entries.clear();
                // The lookup uses the table only and walks up from serverName to its nearest
                // ancestor entry for baseName. lookupEntry writes into status.flags, so TaskStatus
                // must supply a flags object.
                lookupEntry(serverName, baseName, status, true);
                if (status.flags.lock) {
                    // Proceeds when the timestamp is zero or negative, or is strictly earlier than
                    // the current epoch second. Example: a timestamp of 0 always proceeds.
                    if (0 >= status.timestamp || status.timestamp < System.currentTimeMillis() / 1000) {
                        String dirPath = toDirPath(serverName);
                        TaskInfo info = null;
                        synchronized (this.entries) {
                            Map.Entry<String, String> pair;
                            for (Iterator<Map.Entry<String, String>> it = this.entries.entrySet().iterator(); it.hasNext(); ) {
                                pair = it.next();
                                String key = pair.getKey();
                                String entryAttrs = pair.getValue();
                                if (ResultCode.MRET_SUCCESS != splitLines(key, parts)) {
                                    continue;
                                }
                                if (!parts[1].equals(baseName)) {
                                    continue;
                                }
                                key = TextUtil.toNativeSeparators(parts[0]);
                                // Keeps only entries whose directory is longer than dirPath and
                                // starts with it at index 0, so serverName's own entry and
                                // unrelated paths are skipped.
                                if (dirPath.length() >= key.length()) {
                                    continue;
                                }
                                int idx = key.indexOf(dirPath);
                                if (0 != idx) {
                                    continue;
                                }
                                key = TextUtil.toNativeSeparators(key);
                                File f = new File(key);
                                if (!f.isDirectory()) {
                                    continue;
                                }
                                key = TextUtil.toUnixSeparators(key);
                                int i = 0;
                                boolean reset = true;
                                while (true) {
                                    if (i < entries.size()) {
                                        TaskInfo test = (TaskInfo) entries.get(i);

                                        if (test != null && test.group != null) {
                                            if (test.group.equals(key)) {
                                                reset = false;
                                                break;
                                            }
                                            if (test.group.length() <= key.length()) {
                                                idx = key.indexOf(test.group);
                                                if (0 <= idx) {
                                                    reset = false;
                                                    break;
                                                }
                                            } else {
                                                idx = test.group.indexOf(key);
                                                if (0 <= idx) {
                                                    entries.remove(i);
                                                    --i;
                                                }
                                            }
                                        }
                                        i++;
                                        continue;
                                    }
                                    break;
                                }

                                if (reset) {
                                    if (info == null) {
                                        info = new TaskInfo();
                                    }
                                    info.group = key;
                                    info.name = baseName;
                                    if (ResultCode.MRET_SUCCESS == splitLines(entryAttrs, parts)) {
                                        info.flags = new AccessFlags();
                                        AccessFlags.parseFlags(parts[0], info.flags);
                                        try {
                                            info.size = Long.parseLong(parts[1]);
                                        } catch (Exception e) {
                                            info.size = 0;
                                        }
                                    }
                                    if (reset) {
                                        entries.add(info);
                                        info = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (ResultCode.MRET_ERR_NO_EXIST == rtn) {
            rtn = ResultCode.MRET_SUCCESS;
        }
        return rtn;
    }

    /**
     * Writes one entry. The key is "toDirPath(group)\nname" and the value is
     * "AccessFlags.describe(flags)\ntimestamp". Unless cacheOnly is set, a fresh store is opened,
     * and the record is updated or added there before the table is touched. The table gets the
     * pair only when the store step succeeded, or when cacheOnly skipped it. A null group returns
     * MRET_ERR_INVALID_PARM.
     */
    protected ResultCode storeEntry(String group, String name, AccessFlags flags, long timestamp, boolean cacheOnly) {
        ResultCode rtn = ResultCode.MRET_SUCCESS;
        ShareInfoDb store = null;
        StringBuffer buffer = new StringBuffer();
        if (group == null) {
            rtn = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            String normalized = toDirPath(group);
            name = TextUtil.nonNullOrDefault(name, "", false);
            buffer.append(normalized).append('\n').append(name);
            String key = buffer.toString();
            if (key.isEmpty()) {
                rtn = ResultCode.MRET_ERR_INVALID_PARM;
            } else {
                buffer.delete(0, buffer.length());
                buffer.append(AccessFlags.describe(flags)).append('\n').append(String.valueOf(timestamp));
                String value = buffer.toString();
                try {
                    ShareRecord record = null;
                    if (!cacheOnly) {
                        store = openStore();
                        record = new ShareRecord();
                        // If the store will not open, its code is returned at once. The finally
                        // block below still runs, so the store is closed on that path too.
                        if (ResultCode.MRET_SUCCESS != (rtn = store.open())) {
                            return rtn;
                        }
                    }
                    try {
                        rtn = ResultCode.MRET_SUCCESS;
                        // The lock is held across both the store write and the table put, so other
                        // scans of the table wait until both have happened.
                        synchronized (this.entries) {
                            if (!cacheOnly) {
                                record.setFilePath(normalized);
                                record.setDescription(name);
                                record.setKey(flags);
                                record.setNumber(timestamp);
                                // A failed update falls back to addRecord, and that result then
                                // decides whether the table changes.
                                if (ResultCode.MRET_SUCCESS != (rtn = store.updateRecord(record))) {
                                    rtn = store.addRecord(record);
                                }
                            }
                            if (ResultCode.MRET_SUCCESS == rtn) {
                                this.entries.put(key, value);
                            }
                        }
                        // Once the synchronized block completes, the result is success whatever
                        // the store returned. The store's outcome shows only in whether the table
                        // changed.
                        return ResultCode.MRET_SUCCESS;
                    } catch (Exception e) {
                        e.printStackTrace();
                        rtn = ResultCode.MRET_ERR_FAIL;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rtn = ResultCode.MRET_ERR_FAIL;
                } finally {
                    if (store != null) {
                        store.close();
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * Resets all four flags in status, then finds the entry for name at toDirPath(group) or at its
     * nearest ancestor. With cacheOnly, the table is searched; otherwise the store is. If nothing
     * is found, the result is still success, the flags stay false and status.timestamp is left
     * unchanged. Null group or name are treated as "".
     */
    public ResultCode lookupEntry(String group, String name, TaskStatus status, boolean cacheOnly) {
        ResultCode rtn = ResultCode.MRET_SUCCESS;
        ShareInfoDb store = null;
        group = TextUtil.nonNullOrDefault(group, "", false);
        name = TextUtil.nonNullOrDefault(name, "", false);
        String normalized = toDirPath(group);
        status.flags.read = false;
        status.flags.write = false;
        status.flags.lock = false;
        status.flags.modify = false;
        // walk up the parent directories until an entry is found
        if (cacheOnly) {
            String[] parts = new String[2];
            parts[0] = "";
            parts[1] = "";

            String key;
            while (!normalized.isEmpty()) {
                key = joinLines(normalized, name);
                // A miss records MRET_ERR_NO_EXIST, and the walk moves to the parent. That code is
                // turned into success at the end of the method.
                String attr = (String) this.entries.get(key);
                if (attr != null) {
                    rtn = splitLines(attr, parts);
                    if (ResultCode.MRET_SUCCESS == rtn) {
                        AccessFlags.parseFlags(parts[0], status.flags);
                        try {
                            status.timestamp = Long.parseLong(parts[1]);
                            break;
                        } catch (Exception e) {
                            status.timestamp = 0;
                            break;
                        }
                    }
                } else {
                    rtn = ResultCode.MRET_ERR_NO_EXIST;
                }

                // Steps to the parent directory. Example: "/a/b/c/" ends in '/' at index 6, so the
                // previous '/' at 4 is found, and the next value is substring(0,5) = "/a/b/". Then
                // it goes to "/a/" and to "/". At "/" the slash is at index 0 and the walk ends. A
                // relative "a/" finds no earlier '/' and also ends.
                int k = normalized.lastIndexOf('/');
                if (k < 0) {
                    break;
                }
                if (k == normalized.length() - 1) {
                    if (k <= 0) {
                        break;
                    }
                    k = normalized.lastIndexOf('/', k - 1);
                    if (k < 0) {
                        break;
                    }
                }
                k++;
                normalized = normalized.substring(0, k);
            }
        } else {
            // The store path walks the same parents. A successful insertRecord call for a
            // directory ends the walk, and that record's key and number fill status.
            store = openStore();
            if (ResultCode.MRET_SUCCESS != (rtn = store.open())) {
                return rtn;
            }
            try {
                ShareRecord record = new ShareRecord();
                record.setDescription(name);
                while (!normalized.isEmpty()) {
                    record.setFilePath(normalized);
                    if (ResultCode.MRET_SUCCESS == (rtn = store.insertRecord(record))) {
                        record.readKey(status.flags);
                        status.timestamp = record.getNumber();
                        break;
                    }
                    int k = normalized.lastIndexOf('/');
                    if (k < 0) {
                        break;
                    }
                    if (k == normalized.length() - 1) {
                        if (k <= 0) {
                            break;
                        }
                        k = normalized.lastIndexOf('/', k - 1);
                        if (k < 0) {
                            break;
                        }
                    }
                    k++;
                    normalized = normalized.substring(0, k);
                }
            } catch (Exception e) {
                // keep the result reached so far
            } finally {
                // The store is closed here even when an exception stops the walk partway.
                store.close();
            }
        }
        // MRET_ERR_NO_EXIST means no entry was found, and it is reported as success. Callers tell
        // the cases apart by the flags, which stay false.
        if (ResultCode.MRET_ERR_NO_EXIST == rtn) {
            rtn = ResultCode.MRET_SUCCESS;
        }
        return rtn;
    }

    /**
     * Removes the entry keyed "toDirPath(group)\nname". Unless cacheOnly is set, the share is
     * deleted from the store first. The result is success once the synchronized block completes,
     * even when deleteShare did not succeed. A store that will not open returns its own code, and
     * the finally block still closes it.
     */
    protected ResultCode removeEntry(String group, String name, boolean cacheOnly) {
        ShareInfoDb store = null;
        ResultCode rtn = ResultCode.MRET_SUCCESS;
        if (group == null) {
            rtn = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            String normalized = toDirPath(group);
            name = TextUtil.nonNullOrDefault(name, "", false);
            StringBuffer buffer = new StringBuffer();
            buffer.append(normalized).append('\n').append(name);
            String key = buffer.toString();
            if (key.isEmpty()) {
                rtn = ResultCode.MRET_ERR_INVALID_PARM;
            } else {
                try {
                    if (!cacheOnly) {
                        store = openStore();
                        if (ResultCode.MRET_SUCCESS != (rtn = store.open())) {
                            return rtn;
                        }
                    }
                    try {
                        synchronized (this.entries) {
                            // Unless cacheOnly is set, the table entry goes only after the store
                            // reports success, so a store failure leaves it in place.
                            if (cacheOnly || ResultCode.MRET_SUCCESS == store.deleteShare(normalized, name)) {
                                this.entries.remove(key);
                            }
                        }
                        return ResultCode.MRET_SUCCESS;
                    } catch (Exception e) {
                        e.printStackTrace();
                        rtn = ResultCode.MRET_ERR_FAIL;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rtn = ResultCode.MRET_ERR_FAIL;
                } finally {
                    if (store != null) {
                        store.close();
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * Sets flag.flag to true and returns at the first table entry whose directory part equals
     * toDirPath(path) exactly. An empty table or no match leaves it false, with success. A null
     * path or flag returns MRET_ERR_INVALID_PARM.
     */
    public ResultCode checkDirectory(String path, BooleanHolder flag) {
        ResultCode result = ResultCode.MRET_SUCCESS;
        String[] parts = new String[2];
        parts[0] = "";
        parts[1] = "";
        if (path != null && flag != null) {
            flag.flag = false;
            path = toDirPath(path);
            synchronized (this.entries) {
                Map.Entry<String, String> pair;
                for (Iterator<Map.Entry<String, String>> it = this.entries.entrySet().iterator(); it.hasNext(); ) {
                    pair = it.next();
                    String key = pair.getKey();
                    result = splitLines(key, parts);
                    if (ResultCode.MRET_SUCCESS != result) {
                        continue;
                    }
                    if (!parts[0].equals(path)) {
                        continue;
                    }
                    flag.flag = true;
                    return result;
                }
            }
            result = ResultCode.MRET_SUCCESS;
        } else {
            result = ResultCode.MRET_ERR_INVALID_PARM;
        }
        return result;
    }

    /**
     * Deletes entries from both the store and the table. With first set, it takes every entry
     * whose directory starts with toDirPath(group); otherwise, only those with exactly that
     * directory. A non-empty name also restricts the match to that name. When names is given, a
     * removed entry's name is added to it only if that name had one entry in the whole table
     * before the removal.
     */
    public ResultCode listNames(String group, boolean first, String name, List names) {
        ResultCode rtn = ResultCode.MRET_SUCCESS;
        String[] parts = new String[2];
        parts[0] = "";
        parts[1] = "";
        if (group == null) {
            rtn = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            String normalized = toDirPath(group);
            name = TextUtil.nonNullOrDefault(name, "", false);
            try {
                // A non-empty name with a null names list needs no scan, so the branch at 619
                // removes that single entry directly.
                if (name.isEmpty() || names != null) {
                    List removals = new ArrayList<String>();
                    Map<String, Integer> indices = new HashMap<String, Integer>();
                    synchronized (this.entries) {

                        for (Map.Entry<String, String> stringStringEntry : this.entries.entrySet()) {
                            String key = stringStringEntry.getKey();
                            if (ResultCode.MRET_SUCCESS != splitLines(key, parts)) {
                                continue;
                            }
                            // count the entries of each name
                            Integer num = indices.get(parts[1]);
                            if (num != null) {
                                num = num + 1;
                            } else {
                                num = 1;
                            }
                            indices.put(parts[1], num);

                            if (first) {
                                if (0 != parts[0].indexOf(normalized)) {
                                    continue;
                                }
                            } else {
                                if (!normalized.equals(parts[0])) {
                                    continue;
                                }
                            }
                            if (!name.isEmpty() && !name.equals(parts[1])) {
                                continue;
                            }
                            // Keys are only collected during the iteration. The removals happen in
                            // a second loop, because changing the Hashtable while iterating its
                            // entry set would make the iterator fail.
                            removals.add(key);

                        }
                        String removal;
                        for (int i = 0; i < removals.size(); ++i) {
                            removal = (String) removals.get(i);
                            if (ResultCode.MRET_SUCCESS != splitLines(removal, parts)) {
                                continue;
                            }
                            // removeEntry locks the same table object that this thread already
                            // holds. Java monitors are reentrant, so the call does not block.
                            if (ResultCode.MRET_SUCCESS != removeEntry(parts[0], parts[1], false)) {
                                continue;
                            }
                            if (names != null) {
                                Integer num = indices.get(parts[1]);
                                if (num != null && num <= 1) {
                                    names.add(parts[1]);
                                }
                            }
                        }
                        return rtn;
                    }
                } else {
                    rtn = removeEntry(group, name, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                rtn = ResultCode.MRET_ERR_NO_MEM;
            }
        }
        return rtn;
    }

    /**
     * Writes through to the store. info.size is passed as the timestamp argument, so the number in
     * the value's second line is the size, which the listing methods parse back into size.
     */
    public ResultCode putEntry(TaskInfo info) {
        return storeEntry(info.group, info.name, info.flags, info.size, false);
    }

    /**
     * Builds a map from the normalized path of each directory in the response to its entry,
     * clearing each entry's share flag. Then it sets the flag on every directory whose path equals
     * the directory part of some table key. A listing path that is empty means the entry names are
     * used alone; otherwise they are joined to that path.
     */
    public ResultCode markCachedDirs(DirectoryListResponse dir) {
        ResultCode result = ResultCode.MRET_SUCCESS;
        String[] parts = new String[2];
        parts[0] = "";
        parts[1] = "";
        Map<String, FileEntryResponse> dirs = new HashMap<String, FileEntryResponse>();
        List entries = dir.getList();
        for (int i = 0; i < entries.size(); ++i) {
            FileEntryResponse entry = (FileEntryResponse) entries.get(i);
            if (FileType.TYPE_DIR == entry.getState()) {
                String dirPath;
                if (dir.getDirPath().isEmpty()) {
                    dirPath = toDirPath(entry.getName());
                } else {
                    dirPath = toDirPath(TextUtil.joinPath(dir.getDirPath(), entry.getName()));
                }
                entry.setShare(false);
                dirs.put(dirPath, entry);
            }
        }
        synchronized (this.entries) {
            for (Object o : this.entries.entrySet()) {
                Map.Entry<String, String> pair = (Map.Entry) o;
                String key = pair.getKey();
                result = splitLines(key, parts);
                if (ResultCode.MRET_SUCCESS != result) continue;
                FileEntryResponse _dir = dirs.get(parts[0]);
                if (_dir != null) {
                    _dir.setShare(true);
                }
            }
            return ResultCode.MRET_SUCCESS;
        }
    }

    /**
     * The store is opened before the initialized check. If opening fails, its code is returned and
     * the table is not touched. Under the lock, the table is cleared and refilled from the store's
     * cursor, using the same key and value layout as storeEntry. The finally block calls
     * closeCursor and close on every path after a successful open, including the early return at
     * 678.
     */
    public ResultCode load(boolean force) {
        ResultCode result = ResultCode.MRET_SUCCESS;
        ShareInfoDb store = this.openStore();
        ShareRecord record = new ShareRecord();
        if (ResultCode.MRET_SUCCESS == (result = store.open())) {
            try {
                synchronized (this.entries) {
                    // Without force, a table that is already loaded is kept as it is. clear resets
                    // the flag so that the next call rebuilds it.
                    if (!force && this.initialized) {
                        return ResultCode.MRET_SUCCESS;
                    }
                    StringBuffer buffer = new StringBuffer();
                    this.entries.clear();
                    store.openCursor();
                    while (store.readNext(record)) {
                        buffer.delete(0, buffer.length());
                        buffer.append(record.getFilePath()).append('\n').append(record.getDescription());
                        String key = buffer.toString();
                        buffer.delete(0, buffer.length());
                        buffer.append(record.getKey()).append('\n').append(record.getNumberText());
                        String value = buffer.toString();
                        this.entries.put(key, value);
                    }
                    this.initialized = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = ResultCode.MRET_ERR_FAIL;
            } finally {
                store.closeCursor();
                store.close();
            }
        }
        return result;
    }

    /**
     * paths and flags must be non-null and the same length, otherwise MRET_ERR_INVALID_PARM is
     * returned. flags[i] becomes true when some table key's directory equals toDirPath(paths[i]),
     * and null paths stay false. Paths that normalize alike share one map slot, and the later
     * index wins. Example: ["/a", "/a/"] both become "/a/", so only flags[1] can become true.
     */
    public ResultCode checkPresence(String[] paths, boolean[] flags) {
        ResultCode result = ResultCode.MRET_SUCCESS;
        String[] parts = new String[2];
        parts[0] = "";
        parts[1] = "";
        Map<String, Integer> entries = new HashMap<String, Integer>();
        Iterator it;
        Map.Entry<String, ?> pair;
        if (paths != null && flags != null && paths.length == flags.length) {
            for (int i = 0; i < paths.length; ++i) {
                String dirPath = paths[i];
                flags[i] = false;
                if (dirPath != null) {
                    dirPath = toDirPath(dirPath);
                    entries.put(dirPath, i);
                }
            }
            synchronized (this.entries) {
                for (it = this.entries.entrySet().iterator(); it.hasNext(); ) {
                    pair = (Map.Entry<String, ?>) it.next();
                    String key = (String) pair.getKey();
                    result = splitLines(key, parts);
                    if (ResultCode.MRET_SUCCESS != result) {
                        continue;
                    }
                    Integer index = entries.get(parts[0]);
                    if (index != null && 0 <= index && index < flags.length) {
                        flags[index] = true;
                    }
                }
                return ResultCode.MRET_SUCCESS;
            }
        } else {
            result = ResultCode.MRET_ERR_INVALID_PARM;
            return result;
        }
    }

    /**
     * Counts the table entries whose name part, the second key line, equals filePath. A null
     * argument returns -1, and no match returns 0.
     */
    public int countEntries(String filePath) {
        int count = 0;
        ResultCode result = ResultCode.MRET_SUCCESS;
        String[] parts = new String[2];
        parts[0] = "";
        parts[1] = "";
        if (filePath != null) {
            synchronized (this.entries) {
                for (Object o : this.entries.entrySet()) {
                    Map.Entry<String, ?> pair = (Map.Entry<String, ?>) o;
                    String key = pair.getKey();
                    result = splitLines(key, parts);
                    if (ResultCode.MRET_SUCCESS != result) {
                        continue;
                    }

                    if (!parts[1].equals(filePath)) {
                        continue;
                    }
                    ++count;
                }
            }
            return count;
        } else {
            return -1;
        }
    }

    /**
     * Moves every entry whose directory starts with toDirPath(from) to the directory where the
     * first occurrence of that prefix is replaced by toDirPath(to), in both the table and the
     * store. Both arguments must be non-null and non-empty. Example: from "/a" and to "/b" move
     * "/a/x/" to "/b/x/". The overall result is success regardless of the outcome for each entry.
     */
    public ResultCode renamePrefix(String from, String to) {
        ResultCode result = ResultCode.MRET_SUCCESS;
        String[] parts = new String[2];
        parts[0] = "";
        parts[1] = "";
        List keys = new ArrayList();
        AccessFlags flags = null;
        if (from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
            from = toDirPath(from);
            to = toDirPath(to);
            synchronized (this.entries) {
                for (Object o : this.entries.entrySet()) {
                    Map.Entry<String, ?> pair = (Map.Entry<String, ?>) o;
                    String key = pair.getKey();
                    result = splitLines(key, parts);
                    if (ResultCode.MRET_SUCCESS != result) {
                        continue;
                    }
                    if (parts[0].indexOf(from) != 0) {
                        continue;
                    }
                    keys.add(key);
                }
                // The keys are collected first so that the table is not changed while its entry
                // set is being iterated. Each key is then removed from the table before the store
                // deletion at 806. If that deletion fails, the entry is not written back under
                // either path.
                for (int i = 0; i < keys.size(); ++i) {
                    String key = (String) keys.get(i);
                    if (key == null || key.isEmpty()) {
                        continue;
                    }
                    String value = this.entries.remove(key);
                    result = splitLines(key, parts);
                    if (ResultCode.MRET_SUCCESS != result) {
                        continue;
                    }
                    String dirPath = parts[0];
                    String name = parts[1];
                    // The directory is passed in native form, and removeEntry's toDirPath turns it
                    // back into the '/' form used in the store.
                    result = removeEntry(TextUtil.toNativeSeparators(dirPath), name, false);
                    if (ResultCode.MRET_SUCCESS != result) {
                        continue;
                    }
                    if (value == null) {
                        continue;
                    }
                    result = splitLines(value, parts);
                    if (ResultCode.MRET_SUCCESS != result) {
                        continue;
                    }
                    // Pattern.quote and Matcher.quoteReplacement make regex characters in either
                    // path count as literal text, so only the exact prefix is replaced.
                    dirPath = dirPath.replaceFirst(Pattern.quote(from), Matcher.quoteReplacement(to));
                    if (flags == null) {
                        flags = new AccessFlags();
                    }
                    // One AccessFlags object is parsed into again for each moved entry. The stored
                    // number is copied across unchanged, and text that does not parse becomes 0.
                    AccessFlags.parseFlags(parts[0], flags);
                    long size = 0;
                    try {
                        size = Long.parseLong(parts[1]);
                    } catch (Exception e) {
                        // size stays 0
                    }
                    storeEntry(dirPath, name, flags, size, false);
                }
            }
            result = ResultCode.MRET_SUCCESS;
        } else {
            result = ResultCode.MRET_ERR_INVALID_PARM;
        }
        return result;
    }

    /**
     * Sets flag.flag to true at the first entry whose directory starts with toDirPath(pathIncl),
     * including an exact match. The trailing '/' keeps sibling names apart. Example: "/a" becomes
     * "/a/", which matches "/a/" and "/a/b/" but not "/ab/".
     */
    public ResultCode checkChildDirectory(String pathIncl, BooleanHolder flag) {
        ResultCode result = ResultCode.MRET_SUCCESS;
        String[] parts = new String[2];
        parts[0] = "";
        parts[1] = "";
        if (pathIncl != null && flag != null) {
            flag.flag = false;
            pathIncl = toDirPath(pathIncl);
            synchronized (this.entries) {
                for (Object o : this.entries.entrySet()) {
                    Map.Entry<String, ?> pair = (Map.Entry<String, ?>) o;
                    String key = pair.getKey();
                    result = splitLines(key, parts);
                    if (ResultCode.MRET_SUCCESS != result) {
                        continue;
                    }
                    int index = parts[0].indexOf(pathIncl);
                    if (0 == index) {
                        flag.flag = true;
                        return result;
                    }
                }
            }
            result = ResultCode.MRET_SUCCESS;
        } else {
            result = ResultCode.MRET_ERR_INVALID_PARM;
        }
        return result;
    }

    /**
     * Each call returns a new store object. Every caller opens it and closes it in its own finally
     * block. Subclasses can override this to supply a different store.
     */
    protected ShareInfoDb openStore() {
        return new ShareInfoDb();
    }

    /**
     * Empties only the in-memory table, not the store. Resetting initialized makes the next
     * load(false) read everything again.
     */
    public void clear() {
        synchronized (this.entries) {
            entries.clear();
            initialized = false;
        }
    }
}

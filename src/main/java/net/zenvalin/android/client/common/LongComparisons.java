package net.zenvalin.android.client.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.StringHolder;

/**
 * A store of records keyed by a long id (a message id, an item id) in one directory, the base of
 * the received-message store (ClientSession) and the sent-item store (LoginSession).
 * <p>
 * A record holds two texts: the first is the serialized message (a FileInfo), the second the
 * text that goes with it (the receive info, a payload). A record may also carry a list of
 * integers (the task ids that wait for it). Each record is a file "id.rec", each list "id.lst".
 */
public class LongComparisons {

    private static final String RECORD_SUFFIX = ".rec";
    private static final String LIST_SUFFIX = ".lst";

    /** the directory of the records */
    protected final File directory;
    /** what authenticate reported for the directory */
    protected final String storeKey;

    protected LongComparisons(String directory, String storeKey) {
        this.directory = new File(directory != null ? directory : "");
        this.storeKey = (storeKey != null) ? storeKey : "";
    }

    /**
     * Checks that a store can live in the directory (creating it when missing) and puts its
     * absolute path into key.
     */
    public static ResultCode authenticate(String directory, StringHolder key) {
        if (directory == null || directory.isEmpty()) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return ResultCode.MRET_ERR_PERMISSION;
        }
        if (!dir.canWrite()) {
            return ResultCode.MRET_ERR_PERMISSION;
        }
        if (key != null) {
            key.text = dir.getAbsolutePath();
        }
        return ResultCode.MRET_SUCCESS;
    }

    /** lhs against rhs, or the reverse when not ascending: negative, 0 or positive. */
    public static long compare(long lhs, long rhs, boolean ascending) {
        int result = Long.compare(lhs, rhs);
        return ascending ? result : -result;
    }

    //------------------------------------------------------------------------------------------------
    // records

    private File recordFile(long id) {
        return new File(directory, String.valueOf(id) + RECORD_SUFFIX);
    }

    private File listFile(long id) {
        return new File(directory, String.valueOf(id) + LIST_SUFFIX);
    }

    /** Reads a record's texts into first and second (either may be null). */
    protected synchronized ResultCode readRecord(long id, StringHolder first, StringHolder second) {
        File file = recordFile(id);
        if (!file.isFile()) {
            return ResultCode.MRET_ERR_NO_EXIST;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            String one = readText(in);
            String two = readText(in);
            if (first != null) {
                first.text = one;
            }
            if (second != null) {
                second.text = two;
            }
            return ResultCode.MRET_SUCCESS;
        } catch (IOException e) {
            return ResultCode.MRET_ERR_FILE;
        } finally {
            close(in);
        }
    }

    /**
     * Writes a record. With mustExist it fails with MRET_ERR_NO_EXIST when there is none, with
     * mustBeNew with MRET_ERR_EXIST_ALREADY when there is one.
     */
    protected synchronized ResultCode writeRecord(long id, String first, String second, boolean mustExist,
                                                  boolean mustBeNew) {
        File file = recordFile(id);
        boolean exists = file.isFile();
        if (mustExist && !exists) {
            return ResultCode.MRET_ERR_NO_EXIST;
        }
        if (mustBeNew && exists) {
            return ResultCode.MRET_ERR_EXIST_ALREADY;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return ResultCode.MRET_ERR_PERMISSION;
        }
        File temp = new File(directory, String.valueOf(id) + RECORD_SUFFIX + ".tmp");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(temp));
            writeText(out, first);
            writeText(out, second);
            out.close();
            out = null;
            if (exists && !file.delete()) {
                temp.delete();
                return ResultCode.MRET_ERR_FILE;
            }
            return temp.renameTo(file) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FILE;
        } catch (IOException e) {
            temp.delete();
            return ResultCode.MRET_ERR_FILE;
        } finally {
            close(out);
        }
    }

    /** Removes a record and its list. */
    protected synchronized ResultCode removeRecord(long id) {
        File file = recordFile(id);
        listFile(id).delete();
        if (!file.exists()) {
            return ResultCode.MRET_ERR_NO_EXIST;
        }
        return file.delete() ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FILE;
    }

    /** The ids of all records. */
    protected synchronized List<Long> recordIds() {
        List<Long> ids = new ArrayList<Long>();
        String[] names = directory.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(RECORD_SUFFIX)) {
                    try {
                        ids.add(Long.valueOf(name.substring(0, name.length() - RECORD_SUFFIX.length())));
                    } catch (NumberFormatException e) {
                        // not a record of this store
                    }
                }
            }
        }
        return ids;
    }

    private static String readText(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        if (text == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = text.getBytes("UTF-8");
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    //------------------------------------------------------------------------------------------------
    // messages (the first text is the message, the second its receive info)

    public ResultCode loadMessage(long id, StringHolder message, StringHolder info) {
        return readRecord(id, message, info);
    }

    /** The download info (the message) and the file info of a received message. */
    public ResultCode getRecvMessage(long id, StringHolder message, StringHolder info) {
        return readRecord(id, message, info);
    }

    public ResultCode updateMessage(long id, String message, String info) {
        return writeRecord(id, message, info, true, false);
    }

    public ResultCode deleteMessage(long id) {
        return removeRecord(id);
    }

    /** MRET_SUCCESS while the message is still stored, else MRET_ERR_NO_EXIST. */
    public synchronized ResultCode execute(long id) {
        return recordFile(id).isFile() ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_NO_EXIST;
    }

    /** Adds the ids (Long) of all messages to list, the newest (highest id) first when newestFirst. */
    @SuppressWarnings("unchecked")
    public ResultCode fetchList(List list, boolean newestFirst) {
        if (list == null) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        List<Long> ids = recordIds();
        Collections.sort(ids, new LongComparator(!newestFirst));
        list.addAll(ids);
        return ResultCode.MRET_SUCCESS;
    }

    /** Counts the messages not read yet (see FileMessage.isRead: the hidden flag). */
    public ResultCode fetchUncheckedCount(IntHolder count) {
        if (count == null) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        int unchecked = 0;
        StringHolder message = new StringHolder();
        for (Long id : recordIds()) {
            FileInfo info = new FileInfo();
            if (ResultCode.MRET_SUCCESS == readRecord(id, message, null)
                    && ResultCode.MRET_SUCCESS == info.deserialize(message.text) && !info.isHidden()) {
                unchecked++;
            }
        }
        count.count = unchecked;
        return ResultCode.MRET_SUCCESS;
    }

    //------------------------------------------------------------------------------------------------
    // entries: the same records, read and written back by the transfers that wait for them

    public ResultCode queryEntry(long id, StringHolder message, StringHolder info) {
        return readRecord(id, message, info);
    }

    public ResultCode fetchEntry(long id, StringHolder message, StringHolder info) {
        return readRecord(id, message, info);
    }

    public ResultCode queryInfo(long id, StringHolder message, StringHolder info) {
        return readRecord(id, message, info);
    }

    public ResultCode updateEntry(long id, String message, String info) {
        return writeRecord(id, message, info, true, false);
    }

    public ResultCode saveEntry(long id, String message, String info) {
        return writeRecord(id, message, info, false, false);
    }

    /** Adds the integers of the record's list to list. */
    @SuppressWarnings("unchecked")
    public synchronized ResultCode loadList(long id, List list) {
        if (list == null) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        File file = listFile(id);
        if (!file.isFile()) {
            return ResultCode.MRET_ERR_NO_EXIST;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                list.add(Integer.valueOf(in.readInt()));
            }
            return ResultCode.MRET_SUCCESS;
        } catch (IOException e) {
            return ResultCode.MRET_ERR_FILE;
        } finally {
            close(in);
        }
    }

    /** Replaces the record's list with the integers (Integer items) of list. */
    public synchronized ResultCode saveList(long id, List list) {
        if (list == null) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return ResultCode.MRET_ERR_PERMISSION;
        }
        List<Integer> values = new ArrayList<Integer>();
        for (Object item : list) {
            if (item instanceof Number) {
                values.add(((Number) item).intValue());
            }
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(listFile(id)));
            out.writeInt(values.size());
            for (Integer value : values) {
                out.writeInt(value);
            }
            return ResultCode.MRET_SUCCESS;
        } catch (IOException e) {
            return ResultCode.MRET_ERR_FILE;
        } finally {
            close(out);
        }
    }

    public ResultCode storeList(long id, List list) {
        return saveList(id, list);
    }

    //------------------------------------------------------------------------------------------------
    // items (the sent-item store keeps a payload as the second text)

    public ResultCode insertItem(long id, String name, String payload) {
        return writeRecord(id, name, payload, false, true);
    }

    public ResultCode updateItem(long id, String name, String payload) {
        return writeRecord(id, name, payload, true, false);
    }

    public ResultCode deleteItem(long id) {
        return removeRecord(id);
    }

    public ResultCode loadItem(long id, StringHolder name, StringHolder payload) {
        return readRecord(id, name, payload);
    }
}

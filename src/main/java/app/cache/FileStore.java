/*
 * Manages record files with a 16-byte header and a table of 4-byte slots. It checks that such a
 * file exists and is large enough, creates one filled with zeros, deletes one, and opens one as a
 * RecordStore. Open stores are cached per File in a synchronized map. openEntry looks up and
 * inserts under one lock, so concurrent callers share a single RecordStore per path, and each call
 * acquires it. getInstance gives one instance shared by the whole process.
 */
package app.cache;

import app.archive.ResultCode;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileStore
{
    /**
     * Created at class load; the public constructor still lets a caller build separate stores with
     * their own caches.
     */
    static FileStore instance = new FileStore();

    /**
     * Keys are File objects, which compare by path string, so two strings that name the same file
     * differently get separate entries.
     */
    Map         entries;
    /**
     * Makes the get-then-put in openEntry atomic and covers removal in deleteFile; the
     * synchronized map alone would not make the pair atomic.
     */
    Object      lock;

    public static FileStore getInstance() { return instance; }

    public FileStore()
    {
        entries = Collections.synchronizedMap(new HashMap());
        lock = new Object();
    }

    /**
     * Has an empty body here; a subclass may override it.
     */
    protected void onRelease(RecordStore entry)
    {
    }

    public ResultCode checkFile(String path)
    {
        ResultCode  ret = ResultCode.MRET_ERR_FAIL;
        File        file;

        if (path == null) {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
            return ret;
        }

        file = new File(path);

        if (!file.exists()) {
            ret = ResultCode.MRET_ERR_NO_EXIST;
        }
        else if (!file.isFile() || file.length() < 4 * 4) {
            ret = ResultCode.MRET_ERR_FAIL;
        }
        else {
            ret = ResultCode.MRET_SUCCESS;
        }

        return ret;
    }

    /**
     * Non-positive sizes default to key 1, value 1 and 1024 buckets; 1024 buckets give a 16-byte
     * header plus 4096 zero bytes, 4112 in all.
     */
    public ResultCode createFile(String path, int keySize, int valSize, int bucketSize)
    {
        ResultCode      ret = ResultCode.MRET_ERR_FAIL;
        RandomAccessFile file = null;
        byte[]          buffer = new byte[4 * 4];
        int             blen;
        int             wlen;

        if (keySize <= 0) {
            keySize = 1;
        }

        if (valSize <= 0) {
            valSize = 1;
        }

        if (bucketSize <= 0) {
            bucketSize = 1024;
        }

        if (path == null) {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
            return ret;
        }

        // Refuses to overwrite: an existing directory yields MRET_ERR_FAIL and any other existing
        // path MRET_ERR_EXIST_ALREADY.
        File f = new File(path);
        if (f.exists()) {
            if (f.isDirectory()) {
                ret = ResultCode.MRET_ERR_FAIL;
            }
            else {
                ret = ResultCode.MRET_ERR_EXIST_ALREADY;
            }

            return ret;
        }

        try {
            file = new RandomAccessFile(path, "rw");

            Arrays.fill(buffer, (byte) 0);

            // header: key size, value size and bucket count
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            // The ints are big-endian, the ByteBuffer default, at bytes 0, 4 and 12; bytes 8 to 11
            // stay zero.
            bb.putInt(0, keySize);
            bb.putInt(4, valSize);
            bb.putInt(12, bucketSize);

            file.write(buffer);

            // Writes the slot table in chunks no larger than the 16-byte buffer, so 4096 bytes
            // take 256 writes.
            blen = bucketSize * 4;
            Arrays.fill(buffer, (byte) 0);

            for (long b = 0; b < blen; b += wlen) {
                wlen = (blen - b > buffer.length) ? buffer.length : (int) (blen - b);
                file.write(buffer, 0, wlen);
            }

            RecordStore.syncFile(file);

            ret = ResultCode.MRET_SUCCESS;
            return ret;

        } catch (Exception e) {
            // creation failed: close and remove the partial file
            if (file != null) {
                try {
                    file.close();

                } catch (Exception e1) {
                }

                file = null;
            }

            // The file is removed only on failure, so a half-written file can't pass checkFile
            // later.
            new File(path).delete();
        }
        finally {
            // On success the return inside try still passes through here, which closes the file.
            if (file != null) {
                try {
                    file.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ResultCode.MRET_ERR_FAIL;
    }

    public ResultCode deleteFile(String path)
    {
        ResultCode  ret = ResultCode.MRET_ERR_FAIL;
        File        file;
        boolean     closed;

        if (path == null) {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
            return ret;
        }

        file = new File(path);

        // The cache entry is removed only if the delete succeeded. Otherwise the file is scheduled
        // for deletion at JVM exit, any cached RecordStore stays, and MRET_ERR_PENDING is
        // returned.
        closed = file.delete();
        if (closed) {
            synchronized (lock) {
                entries.remove(file);
            }

            ret = ResultCode.MRET_SUCCESS;
        }
        else {
            file.deleteOnExit();

            ret = ResultCode.MRET_ERR_PENDING;
        }

        return ret;
    }

    /**
     * Returns null for a null path, a missing path or a directory, and when the RecordStore can't
     * be constructed; otherwise the returned store has had acquire called once for this caller.
     */
    public RecordStore openEntry(String path)
    {
        File        file;
        RecordStore entry = null;

        if (path == null) {
            return entry;
        }

        file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return entry;
        }

        synchronized (lock) {
            entry = (RecordStore) entries.get(file);
            if (entry != null) {
                entry.acquire();
            }
            else {
                try {
                    // The store goes into the map only after acquire succeeds; on failure it is
                    // released and nothing is cached, so the next call tries again.
                    entry = new RecordStore(file, FileStore.this);
                    entry.acquire();

                    entries.put(file, entry);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (entry != null) {
                        entry.release();
                        entry = null;
                    }
                }
            }
        }

        return entry;
    }
}

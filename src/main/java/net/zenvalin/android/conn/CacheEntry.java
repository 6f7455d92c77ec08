package net.zenvalin.android.conn;

import app.net.util.NetUtil;
import net.zenvalin.http.FileTransferChannel;

/**
 * createdAt is set at construction and again when putConnection() reuses the entry; it is the age
 * that takeConnection() checks.
 */
public class CacheEntry {
        public FileTransferChannel connection = null;
        public long createdAt = 0L;
        public int priority = 0;

        public CacheEntry()
        {
            this.createdAt = NetUtil.currentMillis();
        }
    }

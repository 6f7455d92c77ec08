/*
 * Pairs a transfer channel with its cache URI and last-use time, so the cache can match, age and
 * evict it.
 */
package net.zenvalin.android.client.common;

import net.zenvalin.http.FileTransferChannel;

class CacheEntry {
    FileTransferChannel comm    = null;
    String              key     = null;
    long                lastUsed= 0;
    
    CacheEntry(FileTransferChannel bC, String uri) {
        lastUsed = System.currentTimeMillis();
        comm = bC;
        key  = uri;
    }
    
    boolean isExpired() {
        // Two minutes in milliseconds. The test is strict, so an entry touched at 0 is still live
        // at 120000 and expired from 120001.
        long TIMEOUT = 2 * 60 * 1000 /*2m*/;
        return (TIMEOUT < System.currentTimeMillis() - lastUsed);        
    }
    
    boolean matches(String uri) {
        return (key != null && uri != null && key.equals(uri));
    }
    
    FileTransferChannel getComm() {
        return comm;
    }
    
    long getLastUsed() {
        return lastUsed;
    }
    
    void touch() {
        lastUsed = System.currentTimeMillis();
    }
}

/*
 * Bounded, lock-guarded cache of string keys with timestamps in 16 chained buckets. add records a
 * key as confirmed, addPending as pending; contains reports a key only while it is confirmed and
 * younger than defaultTimeout. Timestamps are 32-bit offsets from baseTime, taken at construction.
 * When maxEntries is reached, store first drops expired entries and, if still full, evicts one of
 * the oldest before inserting at the head of the key's bucket.
 */
package app.net;

import app.net.util.NetUtil;

class TimedStringCache {
   /**
    * Lifetimes are in milliseconds, so 10*60*1000 is ten minutes.
    */
   static final int DEFAULT_CACHE_ENTRY_LIFETIME = 10*60*1000;
   /**
    * Must stay a power of two, since store and contains mask the hash with count-1.
    */
   static final int DEFAULT_CACHE_NUM_BUCKETS = 0x010;
   static final int DEFAULT_CACHE_MAX_ENTRIES = 400;
   static final int DEFAULT_CACHE_PENDING_LIFETIME = 10*60*1000;
   int maxEntries;
   /**
    * While false, store does nothing and contains reports false.
    */
   boolean enabled;

   CacheEntry buckets[];
   int size;
   long baseTime;
   int defaultTimeout;
   Object lock;
   int pendingTimeout;

   protected TimedStringCache() {
      super();

      int j;

      lock=new Object();

      enabled = true;
      baseTime = 0;
      defaultTimeout = DEFAULT_CACHE_ENTRY_LIFETIME;
      pendingTimeout = DEFAULT_CACHE_PENDING_LIFETIME;

      maxEntries = DEFAULT_CACHE_MAX_ENTRIES;

      buckets = new CacheEntry[DEFAULT_CACHE_NUM_BUCKETS];

      size = 0;
      baseTime = NetUtil.currentMillis();

      for (j=0; j<buckets.length; j++) {
         buckets[j] = null;
      }
   }

   private void store(String _remoteAddress, boolean _pending) {
      int bucket, j;
      long oldestTime;
      int index;
      CacheEntry node, prev;

      if (_remoteAddress == null) {
         return;
      }

      bucket = hash(_remoteAddress) & (DEFAULT_CACHE_NUM_BUCKETS-1);

      long expiredAt;
      // Elapsed time from baseTime to now, as computed by NetUtil.unsignedDiff; this is the value
      // stored as a timestamp.
      expiredAt = NetUtil.unsignedDiff((long)baseTime, NetUtil.currentMillis());

      synchronized (lock) {
         if (enabled) {
            // is there such a record?
            node = buckets[bucket];
            // Keys are compared with equals along the chain.
            while (node != null) {
               if (node.key.equals(_remoteAddress)) {
                  break;
               }

               node = node.next;
            }

            if (node != null) {
               // An entry is refreshed when the call is pending, the entry is confirmed, or the
               // pending entry is older than pendingTimeout; so add cannot confirm a recent
               // pending entry, while addPending overwrites even a confirmed one.
               if ( _pending == true || node.pending == false ||
                   expiredAt - ((long)node.timestamp << 32 >>> 32)
                       > pendingTimeout) {
                  node.pending = _pending;
                  node.timestamp = (int)expiredAt;
               }
            } else {

               oldestTime = expiredAt;
               index = 0;
               // Only when full: all buckets are swept, entries past the timeout for their kind
               // are unlinked, and the bucket of the oldest survivor is noted.
               if (size >= maxEntries) {

                  // get rid of the expired ones
                  for (j = 0; j < buckets.length; j++) {

                     node = buckets[j];
                     prev = null;

                     while (node != null) {

                        // (long)timestamp << 32 >>> 32 reads the int as unsigned, e.g. -1 becomes
                        // 4294967295.
                        if( ( node.pending && (expiredAt - ((long)node.timestamp << 32 >>> 32) > pendingTimeout) )
                              || ( !node.pending && (expiredAt - ((long)node.timestamp << 32 >>> 32) > defaultTimeout) ) ) {
                           // delete this one
                           if (prev != null) {
                              prev.next = node.next;
                              // prev stays put and node moves to the successor, so consecutive
                              // expired entries are all removed.
                              node = prev.next;
                           } else {
                              buckets[j] = node.next;
                              node = buckets[j];
                           }

                           size--;
                        } else {

                           // are we the oldest?
                           if (((long)node.timestamp << 32 >>> 32) < oldestTime) {
                              // The strict < keeps the first bucket that reaches the smallest
                              // timestamp.
                              oldestTime = ((long)node.timestamp << 32 >>> 32);
                              index = j;
                           }

                           prev = node;
                           node = node.next;
                        }
                     }
                  }

               }

               // Still full: from the noted bucket on, the first entry no newer than oldestTime is
               // removed, one per bucket, until the count drops below maxEntries.
               if (size >= maxEntries) {

                  // was not an expired one, get rid of one that is old
                  for (j = index; j < buckets.length; j++) {

                     node = buckets[j];
                     prev = null;

                     while (node != null) {

                        if (((long)node.timestamp << 32 >>> 32) > oldestTime) {
                           // too new...
                           prev = node;
                           node = node.next;
                        } else {

                           // delete this one
                           if (prev != null) {
                              prev.next = node.next;
                           } else {
                              buckets[j] = node.next;
                           }

                           size--;
                           break;
                        }
                     }
                     if (size < maxEntries) {
                        break;
                     }
                  }
               }

               // create a new record
               CacheEntry _cacheEntry;

               // The new entry gets the current timestamp and goes first in its bucket.
               _cacheEntry = new CacheEntry(_remoteAddress, _pending);
               if (_cacheEntry != null) {
                  _cacheEntry.timestamp = (int)expiredAt;
                  _cacheEntry.next = buckets[bucket];
                  buckets[bucket] = _cacheEntry;
                  size++;
               }
            }
         }
      }
   }

   /**
    * Position-weighted sum of chars, e.g. "ab" gives 97*1+98*2 = 293, bucket 293 & 15 = 5;
    * overflow is harmless as callers mask the result.
    */
   int hash(String s) {
      int i, h=0;
      for (i=0; i<s.length(); i++) {
         h += (s.charAt(i) * (i+1));
      }
      return h;
   }

   public void add(String _remoteAddress) {
      store(_remoteAddress, false);
   }

   public void addPending(String _remoteAddress) {
      store(_remoteAddress, true);
   }

   protected boolean contains(String _remoteAddress) {
      int bucket;
      boolean found = false;
      long expBase;
      CacheEntry node;

      if (_remoteAddress == null) {
         return false;
      }

      bucket = hash(_remoteAddress) & (DEFAULT_CACHE_NUM_BUCKETS-1);

      synchronized (lock) {

         NetUtil.debugLog("1. cache hit test " + _remoteAddress);

         if (enabled) {
            node = buckets[bucket];

            while (node != null) {
               if (node.key.equals(_remoteAddress)) {
                  break;
               }

               node = node.next;
            }

            if (node != null) {
               expBase = NetUtil.unsignedDiff(baseTime, NetUtil.currentMillis());
               // A pending entry, or a confirmed one older than defaultTimeout, counts as absent;
               // it is not removed here, only by store when the cache is full.
               if((expBase - ((long)node.timestamp << 32 >>> 32)) > defaultTimeout
                   || node.pending) {
               } else {
                  found = true;
               }

               if (found) {
                  NetUtil.debugLog("2. cache hit test find : " + found + ":" + _remoteAddress);
               }
            }
         }
      }

      return found;
   }
}

/*
 * Cache record holding a non-null key, an int timestamp, a pending flag and the next link of its
 * bucket chain.
 */
package app.net;

class CacheEntry {
   int timestamp;
   CacheEntry next;
   boolean pending;
   String key;

   CacheEntry(String _remoteAddress, boolean _pending) {

      super();
      timestamp = 0;
      next = null;
      pending = false;

      if (_remoteAddress == null) {
         key = "";
      } else {
         key = _remoteAddress;
      }

      pending = _pending;
   }
}

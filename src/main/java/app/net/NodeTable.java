/*
 * Fixed 16-bucket chained hash set of HashNode entries, where nodes count as equal when key bytes,
 * index and pending flag all match. The bucket comes from HashNode.computeHash masked to 0..15, so
 * those fields must not change while a node is stored, or remove and find search the wrong bucket.
 */
package app.net;

import app.net.util.NetUtil;

class NodeTable {

   final Session owner;
   final HashNode buckets[];
   int size;

   NodeTable(Session connection) {
      super();

      owner = connection;
      buckets = new HashNode[0x010];
      size = 0;
   }

   public int getSize() {
      return size;
   }

   public boolean add(HashNode element) {
      HashNode t, _element, prev;
      int h;
      boolean added = false;

      _element = element;

      if (_element == null) {
         return added;
      }

      // Masking with 15 works because the bucket count is a power of two, and gives 0..15 even for
      // a negative hash.
      h = (int) _element.computeHash() & (buckets.length - 1);

      t = buckets[h];
      prev = t;
      while (t != null) {

         // Re-adding the same object reports true without counting it again; a different node with
         // equal contents is refused with false.
         if (t == _element) {
            return true;
         }

         if (NetUtil.bytesEqual(t.key, _element.key)
               && t.index == _element.index
               && t.pending == _element.pending) {
            return added;
         }
         prev = t;
         t = t.bucketNext;
      }

      if (prev == null) {
         buckets[h] = _element;
      } else {
         prev.bucketNext = _element;
      }
      // Clearing bucketNext drops any chain the node still carried from earlier use.
      _element.bucketNext = null;
      size++;

      return true;
   }

   /**
    * Only bucket heads are cleared; removed nodes keep their bucketNext until they are added
    * again.
    */
   public void clear() {
      int j;

      size = 0;
      for (j = 0; j < buckets.length; j++) {
         buckets[j] = null;
      }
   }

   boolean remove(HashNode element) {
      HashNode t, prev, next;
      int h;
      boolean removed = false;

      if (element == null) {
         return removed;
      }

      prev = null;

      // Removal matches by identity, unlike add and find, which compare contents.
      h = (int) element.computeHash();

      for (t = buckets[h & (buckets.length - 1)]; t != null; t = next) {

         if (t == element) {

            if (prev == null)
               buckets[h & (buckets.length - 1)] = t.bucketNext;
            else
               prev.bucketNext = t.bucketNext;
            size--;
            return true;
         }
         next = t.bucketNext;
         prev = t;
      }
      return removed;
   }

   HashNode find(HashNode element) {
      HashNode t;
      HashNode _node = null;
      int h;

      if (element == null) {
         return null;
      }

      h = (int) element.computeHash();

      for (t = buckets[h & (buckets.length - 1)]; t != null; t = t.bucketNext) {
         if (NetUtil.bytesEqual(t.key, element.key)
               && t.index == element.index && t.pending == element.pending) {
            _node = t;
            break;
         }
      }

      return _node;
   }
}

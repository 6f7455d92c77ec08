/*
 * Entry identified by a 16-byte key, a channel index and a pending flag, chained through
 * bucketNext inside NodeTable and through listNext elsewhere.
 */
package app.net;

class HashNode {

   final Session owner;
   int index;
   final byte[] key;
   long seq;
   boolean pending;

   HashNode bucketNext;
   HashNode listNext;
   Session connection;

   HashNode(Session connection) {
      super();

      owner = connection;
      index = 0;
      key = new byte[16];
      seq = 0;
      pending = false;

      bucketNext = listNext = null;

      this.connection = null;
   }

   long computeHash() {
      long hash;
      int j;

      // Position-weighted sum of signed key bytes plus index plus 1 when pending, e.g. key 1,2
      // then zeros with index 3 gives 1+4+3=8.
      for (hash = j = 0; j < key.length; j++)
         hash += key[j] * (j + 1);

      return hash + (index + (pending ? 1 : 0));
   }

   public void set(int channelIndex, byte[] _remoteAddress,
         Session _connection, boolean pending) {

      index = channelIndex;
      if (_remoteAddress != null) {
         // At most 16 bytes are copied; a shorter address leaves the key's later bytes as they
         // were.
         System.arraycopy(_remoteAddress, 0, key, 0, Math.min(_remoteAddress.length, key.length));
      }

      this.connection = _connection;
      this.pending = pending;
   }
}

package app.net;

import java.util.LinkedList;

/** Received bytes in arrival order, read from the front; its owner locks around every call. */
final class ChunkQueue {
   private final LinkedList<byte[]> chunks = new LinkedList<byte[]>();
   private int head;
   /** Bytes added and not yet taken. */
   int queued;

   boolean isEmpty() {
      return chunks.isEmpty();
   }

   void add(byte[] data) {
      chunks.addLast(data);
      queued += data.length;
   }

   /** Moves up to len bytes into b at off and returns their count. */
   int take(byte[] b, int off, int len) {
      int n = 0;
      while (n < len && !chunks.isEmpty()) {
         byte[] first = chunks.getFirst();
         int count = Math.min(len - n, first.length - head);
         System.arraycopy(first, head, b, off + n, count);
         n += count;
         head += count;
         if (head >= first.length) {
            chunks.removeFirst();
            head = 0;
         }
      }
      queued -= n;
      return n;
   }
}

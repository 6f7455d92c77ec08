/*
 * Marks packets as flushed when their bit is set in a shared bit window; every other packet passes
 * through untouched.
 */
package app.net;

class AckBitmapFilter implements PacketFilter {
   final Session owner;
   BitWindow bitmap;

   AckBitmapFilter(Session connection, BitWindow bitmap) {
      owner = connection;

      this.bitmap=null;

      this.bitmap = bitmap;
   }

   void setBitmap(BitWindow bitmap) {
      this.bitmap = bitmap;
   }

   @Override
   public boolean accept(Packet packet) {
      long k;
      BitWindow _bitmap;
      boolean ret=true;

      _bitmap = bitmap;
      // With no window or no bits the filter returns false, which makes a walking caller such as
      // PacketWindow.visitPending stop.
      if (_bitmap == null || _bitmap.bits == null) {
         ret = false;
         return ret;
      }

      if (packet == null) {
         return true;
      }

      // Sequences before start, or beyond the window's last byte, are accepted and left unmarked.
      if (_bitmap.start > packet.header.seq) {
         return true;
      }

      k = packet.header.seq - _bitmap.start;

      if ((k >> 3) >= _bitmap.length) {
         return true;
      }

      int b;
      // k is the distance from start: byte k>>3, bit k&7 (low bit first) holds the mark, e.g. seq
      // start+10 reads byte offset+1, bit 2.
      b = (_bitmap.bits[_bitmap.offset + ((int)k >> 3)] >> (int)(k & 0x07)) & 0x01;
      if (b == 1) {
         packet.flushed = true;
      }

      return true;
   }
}

package app.net;

/**
 * Selective-ack bitmap: bit k (least significant bit first) of bits, counted from byte offset,
 * stands for sequence number start+k. length is the number of bitmap bytes in use.
 */
class BitWindow {
   byte[] bits;
   int offset;
   int length;
   long start;

   BitWindow() {
      bits = null;
      offset = 0;
      length = 0;
      start = 0;
   }

   BitWindow(byte[] bits, int offset, int length, long start) {
      this.bits = bits;
      this.offset = offset;
      this.length = length;
      this.start = start;
   }
}

/*
 * Header plus byte buffer, chainable through next; PacketWindow links popped packets this way, and
 * filters set flushed.
 */
package app.net;

class Packet {
   static byte[] EMPTY_DATA = new byte[0];

   public final PacketHeader header = new PacketHeader();
   public int length;
   byte[] data;
   public int position;
   public boolean flushed;
   public Packet next;

   public Packet()
   {
      length = 0;
      data  = null;
      position = 0;
      flushed = false;
      next = null;
   }

   public Packet(int size)
   {
      length = 0;
      data  = null;
      position = 0;
      flushed = false;
      next = null;

      allocate(size);
   }

   public boolean allocate(int size)
   {
      boolean ret = false;

      // Replaces any earlier buffer and resets position and flushed; length becomes the whole
      // size.
      data = new byte[size];
      position = 0;
      flushed = false;

      if (data != null) {
         length = size;
         ret = true;
      } else {
         length = 0;
         ret = false;
      }

      return ret;
   }

   public boolean validate(boolean strict)
   {
      boolean ret = false;

      if (strict) {
         // Strict mode writes the header into the buffer's first bytes and passes only if all 40
         // fit; lenient mode parses the header from them, so either way one side is overwritten.
         if (header.getSerializedSize() <= header.write(getData(), 0)) {
            ret = true;
         }
      } else {
         ret = header.parse(getData(), 0);
      }

      return ret;
   }

   public byte[] getData()
   {
      byte[] pdata;

      // An unallocated packet yields an empty array, on which parse fails and write returns 0.
      pdata = (data == null) ? EMPTY_DATA:data;

      return pdata;
   }

   public boolean allocateWithHeader(int size)
   {
      boolean ret = false;
      int psize;

      psize = header.getSerializedSize();
      // E.g. allocateWithHeader(100) allocates 140 bytes.
      ret = allocate(psize + size);

      return ret;
   }
}

/*
 * Fixed 40-byte big-endian header: four unsigned 32-bit values, a 16-bit connection id, a 16-bit
 * flag word, window and checksum shorts and 16 option bytes. parse fills the fields from a byte
 * array, write stores them back and reset zeroes them. Unsigned values are widened into long and
 * int fields by masking, and write truncates them back with casts.
 */
package app.net;

import java.nio.ByteBuffer;

class PacketHeader {
   // byte[] 0 ~ 4  sequence
   public long    seq;

   // byte[] 4 ~ 8 ack sequence
   public long    ackSeq;

   // byte[] 8 ~ 12
   public long   sendTime;

   // byte[] 12 ~ 16
   public long   echoTime;

   // byte[] 16 ~ 18
   public int     connectionId;

   // byte[] 18 ~ 20, bits 8 ~ 15
   public boolean flagBit8;
   public boolean flagBit9;
   public boolean flagBit10;
   public boolean flagBit11;
   public boolean flagBit12;
   public boolean flagBit13;
   public boolean flagBit14;
   public boolean flagBit15;

   // byte[] 18 ~ 20, bits 0 ~ 5
   public boolean flagBit0;
   public boolean flagBit1;
   public boolean flagBit2;
   public boolean flagBit3;
   public boolean flagBit4;
   public boolean flagBit5;

   // byte[] 20 ~ 22 window size
   public int     window;

   // byte[] 22 ~ 24
   public int     checksum;

   // byte[] 24 ~ 40
   public final byte[]   options;

   /**
    * Both this and getSerializedSize report 40, the bytes parse reads and write writes: 4*4 +
    * 2+2+2+2 + 16.
    */
   public static int getHeaderSize()
   {
      return 40;
   }

   public PacketHeader()
   {
      // options is allocated once and filled in place by reset and parse, so a held reference sees
      // later changes.
      options = new byte[16];
      reset();
   }

   public void reset()
   {
      int j;

      seq = 0;
      ackSeq = 0;
      sendTime = 0;
      echoTime = 0;
      connectionId = 0;
      flagBit8 = false;
      flagBit9 = false;
      flagBit10 = false;
      flagBit11 = false;
      flagBit12 = false;
      flagBit13 = false;
      flagBit14 = false;
      flagBit15 = false;
      flagBit0 = false;
      flagBit1 = false;
      flagBit2 = false;
      flagBit3 = false;
      flagBit4 = false;
      flagBit5 = false;
      window = 0;
      checksum = 0;

      for (j=0; j<options.length; j++)
      {
         options[j] = 0;
      }
   }

   public boolean parse(byte[] p, int offset)
   {
      boolean ok = false;

      if (p == null)
      {
         return false;
      }

      try {
         ByteBuffer buffer=null;

         // ByteBuffer reads big-endian by default, starting at offset.
         buffer = ByteBuffer.wrap(p, offset, p.length - offset);

         // Masking keeps the value unsigned, e.g. bytes ff ff ff fe give 4294967294 rather than
         // -2.
         seq = buffer.getInt() & 0x00000000ffffffffl;
         ackSeq = buffer.getInt() & 0x00000000ffffffffl;
         sendTime = buffer.getInt() & 0x00000000ffffffffl;
         echoTime = buffer.getInt() & 0x00000000ffffffffl;
         connectionId = buffer.getShort() & 0x0ffff;

         // getShort sign-extends, but each test below looks only at bit 15 after shifting, so the
         // extended bits never matter.
         int bitfield16 = buffer.getShort();

         // Shifting left by 15-n moves bit n into bit 15, e.g. a word of 0x0200 sets only
         // flagBit9; bits 6 and 7 are never read.
         flagBit8 = (0x8000 == (bitfield16 <<  7 & 0x8000));
         flagBit9 = (0x8000 == (bitfield16 <<  6 & 0x8000));
         flagBit10 = (0x8000 == (bitfield16 <<  5 & 0x8000));
         flagBit11 = (0x8000 == (bitfield16 <<  4 & 0x8000));
         flagBit12 = (0x8000 == (bitfield16 <<  3 & 0x8000));
         flagBit13 = (0x8000 == (bitfield16 <<  2 & 0x8000));
         flagBit14 = (0x8000 == (bitfield16 <<  1 & 0x8000));
         flagBit15 = (0x8000 == (bitfield16 & 0x8000));

         flagBit0 = (0x8000 == (bitfield16 << 15 & 0x8000));
         flagBit1 = (0x8000 == (bitfield16 << 14 & 0x8000));
         flagBit2 = (0x8000 == (bitfield16 << 13 & 0x8000));
         flagBit3 = (0x8000 == (bitfield16 << 12 & 0x8000));
         flagBit4 = (0x8000 == (bitfield16 << 11 & 0x8000));
         flagBit5 = (0x8000 == (bitfield16 << 10 & 0x8000));

         window = buffer.getShort() & 0x0ffff;
         checksum = buffer.getShort() & 0x0ffff;

         // Fewer than 16 remaining bytes throws BufferUnderflowException, caught below, so parse
         // returns false with earlier fields already overwritten.
         buffer.get(options);

         ok = true;
        } catch (Exception e) {
           ok = false;
        }

      return ok;
   }

   public int getSerializedSize()
   {
      return 40;
   }

   public int write(byte[] p, int offset)
   {
      int size = 0;

      if (p == null)
      {
         return size;
      }

      // on failure the number of bytes written so far is returned
      try {
         ByteBuffer buffer;

         // An offset beyond the array makes wrap throw, which the catch turns into 0 bytes
         // written.
         buffer = ByteBuffer.wrap(p, offset, p.length - offset);

         // The cast keeps the low 32 bits, so a seq of 2^32+5 is written as 5.
         buffer.putInt((int)seq);
         size += 4;
         buffer.putInt((int)ackSeq);
         size += 4;
         buffer.putInt((int)sendTime);
         size += 4;
         buffer.putInt((int)echoTime);
         size += 4;
         buffer.putShort((short)connectionId);
         size += 2;

         int bf;

         bf = 0;
         // Bit n of the word carries flagBitn; bits 6 and 7 are written as zero.
         bf = (bf | (flagBit8 ? (0x01 << 8) : 0));
         bf = (bf | (flagBit9 ? (0x01 << 9) : 0));
         bf = (bf | (flagBit10 ? (0x01 << 10) : 0));
         bf = (bf | (flagBit11 ? (0x01 << 11) : 0));
         bf = (bf | (flagBit12 ? (0x01 << 12) : 0));
         bf = (bf | (flagBit13 ? (0x01 << 13) : 0));
         bf = (bf | (flagBit14 ? (0x01 << 14) : 0));
         bf = (bf | (flagBit15 ? (0x01 << 15) : 0));

         bf = (bf | (flagBit0 ? (0x01 << 0) : 0));
         bf = (bf | (flagBit1 ? (0x01 << 1) : 0));
         bf = (bf | (flagBit2 ? (0x01 << 2) : 0));
         bf = (bf | (flagBit3 ? (0x01 << 3) : 0));
         bf = (bf | (flagBit4 ? (0x01 << 4) : 0));
         bf = (bf | (flagBit5 ? (0x01 << 5) : 0));

         buffer.putShort((short) bf);
         size += 2;
         buffer.putShort((short)window);
         size += 2;
         buffer.putShort((short)checksum);
         size += 2;
         // put either writes all 16 bytes or throws, so only a full write returns 40, which
         // Packet.validate requires.
         buffer.put(options);
         size += options.length;
      } catch (Exception e) {
      }

      return size;
   }
}

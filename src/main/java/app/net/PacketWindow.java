/*
 * Circular buffer of packets ordered by 32-bit sequence number, for reliable and unreliable
 * delivery. head is the slot of firstSeq, tail is one past the furthest slot used, and cursor is
 * the first empty slot after the contiguous run from head. add places a packet at its distance
 * from firstSeq and moves firstPendingSeq over runs filled in order; pop removes packets from head
 * and moves firstSeq past them; visitPending walks head to tail through a filter. All state is
 * guarded by lock, and init sets it up.
 */
package app.net;

import app.net.util.NetUtil;

class PacketWindow {

   /**
    * slots has capacity+2 entries; capacity is the largest window setWindowSize allows.
    */
   Packet[] slots = null;
   int capacity;
   int windowSize;
   int head;
   int tail;
   int cursor;
   /**
    * firstSeq belongs to head, firstPendingSeq is the first sequence not yet received in order,
    * and lastAckTime is the sendTime of the last packet added.
    */
   long firstSeq;
   long firstPendingSeq;
   long lastAckTime;
   boolean reliable;
   Object lock=new Object();

   public PacketWindow(long firstSeq, boolean reliable, int windowSize) {
      super();

      init(firstSeq, reliable, windowSize);
   }

   public int getCapacity() {
      synchronized (lock) {
         return capacity;
      }
   }

   /**
    * Returns -2 for a null packet or no slots, -1 outside the window, 1 for a duplicate already
    * stored, 0 once stored.
    */
   public int add(Packet packet)
   {
      int ret = -2;

      if (packet == null) {
         ret = -2;
         return ret;
      }

      synchronized (lock) {
         int index;
         long offset = 0;
         Packet _packet;

         if (slots == null) {
            ret = -2;
            return ret;
         }

         // sequence numbers wrap around at 2^32
         if (firstSeq > packet.header.seq) {
            // Distance across the 2^32 wrap, e.g. firstSeq 0xfffffffe and seq 1 give 1+1+1 = 3.
            offset = (0xffffffffL - firstSeq + packet.header.seq + 1);
         } else {
            offset = packet.header.seq - firstSeq;
         }

         if (offset >= windowSize) {
            ret = -1;
         } else {

            // E.g. head 6, offset 3 and 7 slots give index 2.
            index = ((int)(head + offset)) % slots.length;

            // An index outside the occupied head..tail range extends tail to just past it; inside
            // the range the slot may already hold a packet.
            if ((tail >= head && (index < head || index >= tail)) ||
                (tail < head  && (index < head && index >= tail)))
            {
                 _packet = null;
                  tail = (index + 1) % slots.length;
            } else {

               _packet = slots[index];

               // A stored packet with the same sequence is a duplicate; one with another sequence
               // is overwritten below.
               if (_packet != null && _packet.header.seq == packet.header.seq) {
                  ret = 1;
                  return ret;
               }
            }

            slots[index] = packet;
            lastAckTime = packet.header.sendTime;

            // When the packet fills the first gap, the scan runs over the stored run behind it,
            // e.g. firstPendingSeq 10 with 11 and 12 stored: adding 10 gives 13, and cursor lands
            // on the first empty slot or tail.
            if (packet.header.seq == firstPendingSeq) {
               long seq = firstPendingSeq;
               int j = (index + 1) % slots.length;
               while (j != tail) {
                  _packet = slots[j];
                  if (_packet != null) {
                     seq = _packet.header.seq;
                  } else {
                     break;
                  }

                  j = (j + 1) % slots.length;
               }

               // Masking keeps 32 bits, so 0xffffffff+1 wraps to 0.
               firstPendingSeq = (seq + 1) & 0x00000ffffffffl;
               cursor = j;

               if (!reliable && firstPendingSeq <= firstSeq) {
                  NetUtil.debugLog(" firstPendingSeq < firstSeq ");
               }
            }

            if (!reliable && firstPendingSeq < firstSeq) {
               NetUtil.debugLog(" firstPendingSeq < firstSeq ");
            }

            ret = 0;
         }
      }

      return ret;
   }

   /**
    * Returns firstPendingSeq and copies it, with lastAckTime, into range if given, under one lock
    * so the pair is consistent.
    */
   public long fillState(SeqRange range)
   {
      long seq;

      synchronized (lock) {
         seq = firstPendingSeq;

         if (range != null) {
            range.seq = firstPendingSeq;
            range.time = lastAckTime;
         }
      }

      return seq;
   }

   /**
    * Calls the filter on each stored packet from head to tail, skipping empty slots, and stops at
    * its first false; the filter runs while lock is held.
    */
   public void visitPending(PacketFilter f)
   {
      if (f == null) {
         return;
      }

      int count = 0;

      synchronized (lock) {
         Packet packet = null;
         boolean ret = false;

         int i = head;
         while (i != tail)
         {
            packet = slots[i];
            if (packet != null) {
               ret = f.accept(packet);
               if (!ret) {
                  break;
               }

               if (!packet.flushed) {
                  count++;
               }
            }

            i = (i+1) % slots.length;
         }
      }

      if (count > 0) {
         boolean isSender = f instanceof PacketSender;
      }
   }

   /**
    * Values above capacity are cut to capacity; smaller ones, even below 5, are kept.
    */
   public void setWindowSize(int windowSize)
   {
      if (windowSize > capacity)
      {
         windowSize = capacity;
      }

      synchronized (lock) {
         this.windowSize = windowSize;
      }
   }

   /**
    * A new firstSeq restarts pending tracking from it; slots, head and tail are not moved, and an
    * unchanged value changes nothing.
    */
   public void setFirstSeq(long firstSeq)
   {
      synchronized (lock) {
         if (this.firstSeq != firstSeq) {
            this.firstSeq = firstSeq;
            firstPendingSeq = firstSeq;
            lastAckTime = 0;
            cursor = 0;
         }
      }
   }

   /**
    * Sizes below 5 become 5, and slots are reallocated only when the size differs from capacity;
    * then every slot is emptied and indices reset. windowSize restarts at 5 whatever the capacity,
    * so callers widen it with setWindowSize.
    */
   public boolean init(long seq, boolean reliable, int windowSize) {

      boolean ok = false;
      int j;

      if (windowSize < 5) {
         windowSize = 5;
      }

      synchronized (lock) {
         if (slots != null) {
            clear();

            if (windowSize != capacity) {
               Packet newpackets[] = null;

               newpackets = new Packet[windowSize+2];
               if (newpackets != null) {
                  slots = newpackets;
                  capacity = windowSize;
               }
            }
         } else {
            slots = new Packet[windowSize+2];
            if (slots != null) {
               capacity = windowSize;
            }
         }

         if (slots != null) {
            for (j =0; j <slots.length; j++) {
               slots[j]=null;
            }

            tail = head = cursor = 0;
            this.windowSize = 5;
            firstSeq = seq;
            firstPendingSeq = seq;
            lastAckTime = 0;
            this.reliable = reliable;

            ok = true;
         }
      }

      return ok;
   }

   /**
    * Returns the removed packets linked through next, oldest first, or null when none are removed;
    * firstSeq ends one past the last one removed.
    */
   public Packet pop(long seq)
   {
      Packet packet = null;
      Packet first = null;
      Packet _packet = null;
      int j;
      long _seq = seq;

      if (reliable) {
         synchronized (lock) {
            if (slots == null) {
               return null;
            }

            // do not pop packets out of packet window size
            if (_seq > firstSeq  &&
                (_seq-firstSeq) > slots.length) {
               // A target more than slots.length above firstSeq is refused, and one below it too
               // unless the gap is within slots.length of 2^32, i.e. just past a wrap.
               return null;
            } else if (_seq < firstSeq &&
                       (firstSeq-_seq) < (0xffffffffL-slots.length)) {
               return null;
            }

            j = head;
            while (j != tail) {
               // Reliable pop removes packets below seq, stopping when firstSeq reaches seq or a
               // stored packet is at or past it, e.g. firstSeq 5 with 5,6,7 stored and pop(7)
               // returns 5 then 6; empty slots are passed and head still advances.
               if (firstSeq == _seq) {
                  break;
               }
               packet = slots[j];
               if (packet != null){
                  if ( _seq >= firstSeq && packet.header.seq >= _seq) {
                     break;
                  }

                  firstSeq = (packet.header.seq + 1) & 0x00000ffffffffl;

                  if (first == null) {
                     _packet = packet;
                     first = packet;
                  } else {
                     _packet.next = packet;
                     _packet = packet;
                  }

                  slots[j] = null;
               }

               j = (j+1)  % slots.length;
            }
            head = j;
         }
      } else {
         synchronized (lock) {
            if (slots == null) {
               return null;
            }

            // Unreliable pop ignores seq and removes every stored packet from head up to the first
            // empty slot.
            j = head;
            while (j != tail) {
               packet = slots[j];
               if (packet == null) {
                  break;
               } else if (!reliable && firstPendingSeq <= firstSeq) {
                  NetUtil.debugLog(" firstPendingSeq < firstSeq ");
               }

               firstSeq = (packet.header.seq + 1) & 0x00000ffffffffl;

               if (first == null) {
                  _packet = packet;
                  first = packet;
               } else {
                  _packet.next = packet;
                  _packet = packet;
               }

               slots[j] = null;
               j = (j+1) % slots.length;
            }

            head = j;
         }
      }

      // Clears the last packet's next so the returned list ends there.
      if (_packet != null) {
         _packet.next = null;
      }

      return first;
   }

   public boolean isEmpty()
   {
      synchronized (lock) {
         return (head == tail);
      }
   }

   public int getWindowSize()
   {
      int size = 0;

      synchronized (lock) {
         size = windowSize;
      }

      return size;
   }

   /**
    * Free room is windowSize minus the slots from head to cursor, counted round the array.
    */
   public int getAvailable()
   {
      int size = 0;
      synchronized (lock) {
         if (slots == null) {
            size = 0;
         } else if (cursor >= head) {
            size = (windowSize - (cursor - head));
         } else {
            // E.g. 7 slots, head 5, cursor 1 and windowSize 5 give 5-(7-5+1) = 2.
            size = (windowSize - (slots.length - head + cursor));
         }
      }

      return size;
   }

   /**
    * Empties only the slots from head to tail, resets all three indices and restarts pending
    * tracking at firstSeq; firstSeq and windowSize stay.
    */
   public void clear() {

      synchronized (lock) {
         int j;
         if (slots == null) {
            return;
         }

         j = head;
         while (j != tail) {
            slots[j] = null;
            j = (j+1) % slots.length;
         }

         tail  = 0;
         head = 0;
         cursor = 0;

         firstPendingSeq = firstSeq;
         lastAckTime = 0;
      }
   }
}

package app.net;

import app.net.util.NetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Random;

/**
 * Reliable, ordered byte stream over UDP for a Session's UDP protocol. Every datagram is a
 * PacketHeader (40 bytes) and an optional payload:
 * <pre>
 *   flagBit0 SYN, flagBit1 ACK (ackSeq is the next sequence number expected), flagBit2 FIN,
 *   flagBit3 RST, flagBit4 DATA (payload of up to PAYLOAD bytes), flagBit9 asks for an ack now.
 *   connectionId names the link (chosen by the connecting side), window is the number of packets
 *   the sender may still receive, sendTime/echoTime are 32-bit millisecond stamps (echoTime
 *   returns the peer's last sendTime, for the round trip), options carry a selective-ack bitmap:
 *   bit k (least significant first) set means seq ackSeq+1+k has arrived.
 * </pre>
 * The connecting side sends SYN (seq = its first number) until the listener answers SYN|ACK;
 * data then starts at first number + 1 on both sides. Sent packets stay in a PacketWindow until
 * acknowledged and are sent again when unacknowledged for the retransmit time; received packets
 * go through a PacketWindow that hands them on in order.
 */
class UdpLink {

   static final int PAYLOAD = 1200;
   static final int HEADER = 40;
   static final long RTO_MIN = 200;
   static final long RTO_MAX = 3000;

   final Session owner;
   final DatagramSocket socket;
   final boolean ownsSocket;
   final InetSocketAddress peer;
   final int connectionId;
   final HashNode node;

   private final Object lock = new Object();
   private final PacketWindow sendWindow;
   private PacketWindow recvWindow;
   private long nextSeq;
   private int peerWindow = 5;
   private long lastPeerStamp;
   private long lastAckProgress;
   private long rtt;
   private long rto = 1000;
   private volatile boolean established;
   private volatile boolean closed;
   private volatile boolean remoteFin;
   private long finSeq;
   private volatile long lastHeard;
   private long lastSent;
   private boolean ackDue;

   private final ChunkQueue inQueue = new ChunkQueue();
   private final int inLimit;

   final InputStream in = new LinkInput();
   final OutputStream out = new LinkOutput();

   private Thread receiver;
   private Thread timer;

   /**
    * windowSize is the number of packets each direction may have in flight (at least 5).
    */
   UdpLink(Session owner, DatagramSocket socket, boolean ownsSocket, InetSocketAddress peer, int connectionId,
           long firstSeq, int windowSize) {
      this.owner = owner;
      this.socket = socket;
      this.ownsSocket = ownsSocket;
      this.peer = peer;
      this.connectionId = connectionId & 0xFFFF;
      if (windowSize < 5)
         windowSize = 5;
      this.nextSeq = firstSeq & 0xFFFFFFFFL;
      this.sendWindow = new PacketWindow((firstSeq + 1) & 0xFFFFFFFFL, true, windowSize);
      this.sendWindow.setWindowSize(windowSize);
      this.inLimit = windowSize * PAYLOAD * 2;
      this.node = new HashNode(owner);
      node.set(this.connectionId, keyOf(peer), owner, false);
      lastHeard = NetUtil.currentMillis();
      lastAckProgress = lastHeard;
   }

   static byte[] keyOf(InetSocketAddress a) {
      byte[] ip = a.getAddress().getAddress();
      byte[] key = new byte[16];
      System.arraycopy(ip, 0, key, 0, Math.min(ip.length, 14));
      key[14] = (byte) (a.getPort() >> 8);
      key[15] = (byte) a.getPort();
      return key;
   }

   static long now32() {
      return NetUtil.currentMillis() & 0xFFFFFFFFL;
   }

   static int randomId(Random r) {
      return 1 + r.nextInt(0xFFFE);
   }

   // ------------------------------------------------------------------ set-up

   /**
    * Connecting side: sends SYN until SYN|ACK arrives or timeoutMs pass. True when established.
    */
   boolean connect(long timeoutMs) {
      startReceiver();
      long start = NetUtil.currentMillis();
      while (!established && !closed) {
         sendControl(true, false, false, false, nextSeq);
         synchronized (lock) {
            try {
               lock.wait(250);
            } catch (InterruptedException e) {
               return false;
            }
         }
         if (NetUtil.unsignedDiff(start, NetUtil.currentMillis()) >= timeoutMs)
            break;
      }
      if (established) {
         startTimer();
         return true;
      }
      return false;
   }

   /**
    * Listening side, for a SYN whose seq is peerFirst: answers SYN|ACK and is established.
    */
   void acceptSyn(long peerFirst) {
      synchronized (lock) {
         if (recvWindow == null) {
            recvWindow = new PacketWindow((peerFirst + 1) & 0xFFFFFFFFL, true, sendWindow.getCapacity());
            recvWindow.setWindowSize(recvWindow.getCapacity());
         }
         established = true;
      }
      sendControl(true, true, false, false, nextSeq);
      if (timer == null)
         startTimer();
   }

   private void startReceiver() {
      receiver = new Thread("udp-link") {
         @Override
         public void run() {
            byte[] buf = new byte[HEADER + PAYLOAD + 64];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
               socket.setSoTimeout(500);
            } catch (Exception e) {
            }
            while (!closed) {
               try {
                  dp.setLength(buf.length);
                  socket.receive(dp);
               } catch (SocketTimeoutException te) {
                  continue;
               } catch (IOException e) {
                  break;
               }
               Packet p = parse(dp);
               if (p != null && p.header.connectionId == connectionId && peer.equals(dp.getSocketAddress()))
                  onPacket(p);
            }
         }
      };
      receiver.setDaemon(true);
      receiver.start();
   }

   private void startTimer() {
      timer = new Thread("udp-link-timer") {
         @Override
         public void run() {
            while (!closed) {
               try {
                  Thread.sleep(50);
               } catch (InterruptedException e) {
                  break;
               }
               tick();
            }
         }
      };
      timer.setDaemon(true);
      timer.start();
   }

   static Packet parse(DatagramPacket dp) {
      int len = dp.getLength();
      if (len < HEADER)
         return null;
      Packet p = new Packet(len);
      System.arraycopy(dp.getData(), dp.getOffset(), p.getData(), 0, len);
      if (!p.validate(false))
         return null;
      p.position = len - HEADER;
      return p;
   }

   // ------------------------------------------------------------------ incoming

   void onPacket(Packet p) {
      PacketHeader h = p.header;
      lastHeard = NetUtil.currentMillis();
      if (h.flagBit3) {
         closed = true;
         wakeAll();
         if (ownsSocket)
            socket.close();
         owner.linkReset();
         return;
      }
      boolean sendAck = false;
      synchronized (lock) {
         lastPeerStamp = h.sendTime;
         if (h.flagBit0) {
            if (h.flagBit1 && !established) {
               // SYN|ACK answering our SYN
               recvWindow = new PacketWindow((h.seq + 1) & 0xFFFFFFFFL, true, sendWindow.getCapacity());
               recvWindow.setWindowSize(recvWindow.getCapacity());
               established = true;
               sendAck = true;
               lock.notifyAll();
            } else if (!h.flagBit1 && established) {
               // our SYN|ACK was lost: answer again
               sendControlLocked(true, true);
            }
         }
         if (h.flagBit1 && established)
            onAck(h);
         if (h.flagBit4 && recvWindow != null && p.position > 0) {
            int r = recvWindow.add(p);
            if (r >= 0 || r == -1)
               sendAck = true;
            Packet run = recvWindow.pop(recvWindow.fillState(null));
            while (run != null) {
               byte[] d = new byte[run.position];
               System.arraycopy(run.getData(), HEADER, d, 0, run.position);
               inQueue.add(d);
               run = run.next;
            }
            lock.notifyAll();
         }
         if (h.flagBit2 && established) {
            remoteFin = true;
            finSeq = h.seq;
            sendAck = true;
            lock.notifyAll();
         }
         if (h.flagBit9)
            sendAck = true;
         if (sendAck)
            ackDue = true;
      }
      if (sendAck)
         sendAckNow();
   }

   /** Called under lock. */
   private void onAck(PacketHeader h) {
      Packet acked = sendWindow.pop(h.ackSeq);
      if (acked != null) {
         lastAckProgress = NetUtil.currentMillis();
         if (h.echoTime != 0) {
            long sample = NetUtil.unsignedDiff(h.echoTime, now32());
            if (sample < 60000) {
               rtt = (rtt == 0) ? sample : (rtt * 7 + sample) / 8;
               rto = Math.max(RTO_MIN, Math.min(RTO_MAX, rtt * 2 + 50));
            }
         }
      }
      sendWindow.visitPending(new AckBitmapFilter(owner,
            new BitWindow(h.options, 0, h.options.length, (h.ackSeq + 1) & 0xFFFFFFFFL)));
      peerWindow = Math.max(1, h.window);
      lock.notifyAll();
   }

   // ------------------------------------------------------------------ outgoing

   private void transmit(Packet p, boolean ackRequest) {
      PacketHeader h = p.header;
      synchronized (lock) {
         h.connectionId = connectionId;
         h.sendTime = now32();
         h.echoTime = lastPeerStamp;
         h.flagBit9 = ackRequest;
         fillAck(h);
         h.write(p.getData(), 0);
         lastSent = NetUtil.currentMillis();
      }
      send(p.getData(), p.length);
   }

   /** Called under lock: ack fields, window and selective-ack bitmap. */
   private void fillAck(PacketHeader h) {
      if (recvWindow == null)
         return;
      h.flagBit1 = true;
      h.ackSeq = recvWindow.fillState(null);
      int avail = Math.max(0, (inLimit - inQueue.queued) / PAYLOAD);
      h.window = Math.min(0xFFFF, Math.min(avail, recvWindow.getCapacity()));
      final byte[] bits = h.options;
      java.util.Arrays.fill(bits, (byte) 0);
      final long base = (h.ackSeq + 1) & 0xFFFFFFFFL;
      recvWindow.visitPending(new PacketFilter() {
         @Override
         public boolean accept(Packet q) {
            long k = (q.header.seq - base) & 0xFFFFFFFFL;
            if (k < bits.length * 8)
               bits[(int) (k >> 3)] |= (byte) (1 << (k & 7));
            return true;
         }
      });
      ackDue = false;
   }

   private void send(byte[] data, int len) {
      try {
         socket.send(new DatagramPacket(data, 0, len, peer));
      } catch (IOException e) {
      }
   }

   private void sendControl(boolean syn, boolean ack, boolean fin, boolean rst, long seq) {
      Packet p;
      synchronized (lock) {
         p = controlPacket(syn, ack, fin, rst, seq);
         lastSent = NetUtil.currentMillis();
      }
      send(p.getData(), p.length);
   }

   /** Called under lock. */
   private void sendControlLocked(boolean syn, boolean ack) {
      Packet p = controlPacket(syn, ack, false, false, nextSeq);
      send(p.getData(), p.length);
   }

   /** A header-only packet with the flags and seq given; called under lock. */
   private Packet controlPacket(boolean syn, boolean ack, boolean fin, boolean rst, long seq) {
      Packet p = new Packet(HEADER);
      PacketHeader h = p.header;
      h.connectionId = connectionId;
      h.seq = seq;
      h.flagBit0 = syn;
      h.flagBit2 = fin;
      h.flagBit3 = rst;
      h.sendTime = now32();
      h.echoTime = lastPeerStamp;
      if (ack)
         fillAck(h);
      h.write(p.getData(), 0);
      return p;
   }

   private void sendAckNow() {
      sendControl(false, true, false, false, nextSeq);
   }

   /**
    * Queues len bytes as DATA packets, waiting while the peer's window is full. False when the
    * link closed or the wait ran past timeoutMs (-1 waits without limit).
    */
   boolean write(byte[] b, int off, int len, long timeoutMs) throws InterruptedIOException {
      long start = NetUtil.currentMillis();
      int pos = 0;
      while (pos < len) {
         Packet p;
         synchronized (lock) {
            while (!closed) {
               long inFlight = (nextSeq + 1 - sendWindow.firstSeq) & 0xFFFFFFFFL;
               if (inFlight < Math.min(peerWindow, sendWindow.getCapacity()))
                  break;
               long left = (timeoutMs < 0) ? 1000 : timeoutMs - NetUtil.unsignedDiff(start, NetUtil.currentMillis());
               if (left <= 0)
                  throw new InterruptedIOException("send window full");
               try {
                  lock.wait(Math.min(left, 200));
               } catch (InterruptedException e) {
                  throw new InterruptedIOException();
               }
            }
            if (closed)
               return false;
            int n = Math.min(PAYLOAD, len - pos);
            p = new Packet();
            p.allocateWithHeader(n);
            System.arraycopy(b, off + pos, p.getData(), HEADER, n);
            p.position = n;
            nextSeq = (nextSeq + 1) & 0xFFFFFFFFL;
            p.header.seq = nextSeq;
            p.header.flagBit4 = true;
            if (sendWindow.add(p) < 0)
               return false;
            pos += n;
         }
         transmit(p, false);
      }
      return true;
   }

   /** Retransmits what is due, asks for an ack when the window stalls, keeps the link alive. */
   void tick() {
      if (closed || !established)
         return;
      long now = NetUtil.currentMillis();
      PacketSender due;
      boolean stalled;
      synchronized (lock) {
         due = new PacketSender(owner, now32(), rto, 16);
         sendWindow.visitPending(due);
         stalled = !sendWindow.isEmpty() && NetUtil.unsignedDiff(lastAckProgress, now) > 4 * rto;
      }
      for (Packet p : due.due)
         transmit(p, false);
      if (stalled) {
         final Packet[] first = new Packet[1];
         synchronized (lock) {
            sendWindow.visitPending(new PacketFilter() {
               @Override
               public boolean accept(Packet q) {
                  if (q == null || q.flushed)
                     return true;
                  first[0] = q;
                  return false;
               }
            });
            if (first[0] != null)
               sendWindow.visitPending(new DatagramFilter(owner, owner));
            lastAckProgress = now;
         }
         if (first[0] != null)
            transmit(first[0], true);
      }
      boolean idle;
      synchronized (lock) {
         idle = ackDue || NetUtil.unsignedDiff(lastSent, now) > 5000;
      }
      if (idle)
         sendAckNow();
   }

   // ------------------------------------------------------------------ closing

   void close(boolean reset) {
      if (closed)
         return;
      // A normal close first lets the timer resend what the peer has not acknowledged yet, for
      // as long as a write may wait for the peer.
      if (established && !reset) {
         long start = NetUtil.currentMillis();
         synchronized (lock) {
            while (!closed && !sendWindow.isEmpty() && NetUtil.unsignedDiff(start, NetUtil.currentMillis()) < 30000) {
               try {
                  lock.wait(100);
               } catch (InterruptedException e) {
                  break;
               }
            }
         }
      }
      // A FIN or RST is not retransmitted, so it goes out three times against loss.
      if (established) {
         for (int i = 0; i < 3; i++)
            sendControl(false, true, !reset, reset, nextSeq);
      }
      closed = true;
      wakeAll();
      if (ownsSocket)
         socket.close();
   }

   boolean isClosed() {
      return closed;
   }

   long idleMillis() {
      return NetUtil.unsignedDiff(lastHeard, NetUtil.currentMillis());
   }

   long getRoundTrip() {
      return rtt;
   }

   private void wakeAll() {
      synchronized (lock) {
         lock.notifyAll();
      }
   }

   /** Bytes in order; read throws SocketTimeoutException after a second without data. */
   private class LinkInput extends InputStream {
      @Override
      public int read() throws IOException {
         byte[] one = new byte[1];
         int n = read(one, 0, 1);
         return (n <= 0) ? -1 : (one[0] & 0xFF);
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
         synchronized (lock) {
            long start = NetUtil.currentMillis();
            while (inQueue.isEmpty()) {
               if (closed || (remoteFin && recvWindow != null
                     && recvWindow.fillState(null) == ((finSeq + 1) & 0xFFFFFFFFL)))
                  return -1;
               long left = 1000 - NetUtil.unsignedDiff(start, NetUtil.currentMillis());
               if (left <= 0)
                  throw new SocketTimeoutException();
               try {
                  lock.wait(left);
               } catch (InterruptedException e) {
                  throw new InterruptedIOException();
               }
            }
            int before = inQueue.queued;
            int n = inQueue.take(b, off, len);
            boolean reopen = before >= inLimit / 2 && inQueue.queued < inLimit / 2;
            if (reopen)
               ackDue = true;
            return n;
         }
      }
   }

   private class LinkOutput extends OutputStream {
      @Override
      public void write(int b) throws IOException {
         write(new byte[] { (byte) b }, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
         if (!UdpLink.this.write(b, off, len, 30000))
            throw new IOException("link closed");
      }
   }
}

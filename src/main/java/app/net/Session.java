package app.net;

import app.archive.TextUtil;
import app.net.util.NetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

/**
 * A peer session of the file-link transport, over TCP: directly to the peer (its LAN address, or
 * its public address through a forwarded port) or through the broker's relay; or over UDP to its
 * LAN address (see the end of this comment). The broker knows
 * each registered device by its user name (upid); a device registers with open() and takes peer
 * sessions with accept(), a client reaches a device with connect().
 *
 * Broker control link (ASCII lines, TAB separated, each ending in LF):
 * <pre>
 *   device:  REG user proof          proof = TextUtil.cryptTextWithKey(user, password, true)
 *            broker: OK observedAddress | ERR reason
 *   device:  LISTEN localIp localPort externalPort     broker: OK
 *   device:  PING                                      broker: PONG
 *   broker:  RELAY ticket peerAddress   (a client asked for a relayed session)
 *   device opens a new link: ATTACH ticket             broker: OK, then the link is piped
 *   client:  FIND user       broker: ADDR localIp localPort publicIp externalPort | NOTFOUND
 *   client:  CONNECT user    broker: OK peerAddress (piped from then on) | NOTFOUND | ERR reason
 * </pre>
 * Once a link carries session data it is cut into frames: a 4-byte big-endian word (bit 31 the
 * body is encrypted, bit 30 a control frame, low 24 bits the body length) and the body. Control
 * frames carry one byte: 1 ping, 2 pong; they keep the link alive and measure the round trip.
 * An encrypted body is NetUtil.encryptPacket of the data with the session key, the iv being the
 * 8-byte big-endian count of encrypted frames sent before it in that direction.
 *
 * Keys: the first command a connecting side sends (the cross key, itself encrypted for the peer)
 * must reach a peer that has no key yet. So an accepted session encrypts as soon as it has a key,
 * and a connecting session starts encrypting once the peer has sent it an encrypted frame. A
 * receiver decrypts encrypted frames with its key and takes clear frames as they are.
 *
 * Return codes: 0 success, -1 end of stream / not connected, -2 timeout or still pending,
 * -3 socket failure, -8 peer not found, -9 no data for the session's ttl.
 *
 * UDP (protocol 1) reaches the device's LAN address like TCP, on the same port number, through a
 * UdpLink (reliable datagrams built from PacketHeader, PacketWindow and the ack bitmap) that
 * carries the same frames. The relayed UDP protocol (2) is not carried: connect() refuses it with
 * -1, so the caller moves on to the next protocol.
 */
public class Session {

   public static final int PROTO_UDP = 1;
   public static final int PROTO_UDP_RELAY = 2;
   public static final int PROTO_TCP = 3;
   public static final int PROTO_TCP_RELAY = 4;
   public static final int PROTO_TCP_PFW = 5;

   public static final int OPT_TTL = 1;
   public static final int OPT_HEARTBEAT = 2;
   public static final int OPT_BUFFER = 3;
   public static final int OPT_NODELAY = 4;

   /** state values; ConnectionThread moves a step that leaves 6 on to the next one. */
   static final int STATE_IDLE = 0;
   static final int STATE_CONNECTING = 1;
   static final int STATE_RUNNING = 2;
   static final int STATE_STEP_DONE = 6;
   static final int STATE_CLOSED = 7;

   static final int FLAG_ENCRYPTED = 0x80000000;
   static final int FLAG_CONTROL = 0x40000000;
   static final int MAX_FRAME = 16384;

   /** Datagram buffer shared by the datagram filters. */
   static byte[] receiveBuffer = new byte[65536];

   // fields used by the processing pipeline (ConnectionThread, ResetHandler, filters)
   int state = STATE_IDLE;
   final Object stateLock = new Object();
   final Object timeLock = new Object();
   long lastActiveTime;
   volatile boolean interrupted;
   PacketProcessor[] processors;
   final Object sendMonitor = new Object();
   final Object receiveMonitor = new Object();
   final Object closeMonitor = new Object();
   volatile boolean resetReceived;
   volatile boolean connected;
   volatile boolean flushRequested;

   // link
   private Socket socket;
   private UdpLink udp;
   private InputStream input;
   private OutputStream output;
   private String remoteAddress = "";
   private boolean acceptedSide;

   // connect attempt
   private String host;
   private int port;
   private String user;
   private int protocol;
   private long connectDeadline;
   private volatile int connectResult = -2;
   private ConnectionThread worker;

   // registration (device side)
   private String password;
   private Socket controlSocket;
   private OutputStream controlOutput;
   private ServerSocket listenSocket;
   private int listenPort;
   private int externalPort;
   private final LinkedList<Session> acceptQueue = new LinkedList<Session>();
   private final TimedStringCache seenTickets = new TimedStringCache();
   private Thread controlThread;
   private Thread listenThread;
   private java.net.DatagramSocket datagramSocket;
   private Thread datagramThread;
   private final NodeTable links = new NodeTable(this);
   private final TimedStringCache closedLinks = new TimedStringCache();
   private static final java.util.Random random = new java.util.Random();
   private volatile long lastControlTime;

   // data
   private final ChunkQueue receiveQueue = new ChunkQueue();
   private int receiveLimit = 262144;
   private boolean endOfStream;

   private byte[] encryptKey;
   private byte[] decryptKey;
   private long encryptedSent;
   private long encryptedReceived;
   private volatile boolean peerEncrypts;

   private int ttl;
   private int heartbeatInterval;
   private volatile long lastReceiveTime;
   private volatile long lastSendTime;
   private volatile long pingSentAt;
   private volatile long roundTrip;
   private int lastError;
   private volatile boolean closing;

   private short sendWindow;
   private short recvWindow;
   private short priority;
   private int bufferSize;
   private boolean noDelay = true;
   private Ready callback;

   public Session() {
      lastActiveTime = NetUtil.currentMillis();
   }

   /**
    * Packs the protocol (low 4 bits) and four option nibbles into the flags word of connect().
    */
   public static int makeFlags(int protocol, int a, int b, int c, int d) {
      return (protocol & 0x0F) | ((a & 0x0F) << 4) | ((b & 0x0F) << 8) | ((c & 0x0F) << 12) | ((d & 0x0F) << 16);
   }

   // ------------------------------------------------------------------ registration (device side)

   /**
    * Registers this device with the broker at host:port as user, so that peers can find it and
    * reach it through the relay. serve must be true for the broker to hand relayed sessions to
    * this session (see accept()). Returns 0, or a negative code on failure.
    */
   public int open(String host, int port, int timeout, boolean serve, String user, String password) {
      closeControl();
      this.host = host;
      this.port = port;
      this.user = TextUtil.nonNullOrDefault(user, "", true);
      this.password = TextUtil.nonNullOrDefault(password, "", false);
      Socket s = null;
      try {
         s = new Socket();
         s.connect(new InetSocketAddress(host, port), timeout > 0 ? timeout : 10000);
         s.setSoTimeout(timeout > 0 ? timeout : 10000);
         OutputStream out = s.getOutputStream();
         InputStream in = s.getInputStream();
         String proof = TextUtil.cryptTextWithKey(this.user, this.password, true);
         writeLine(out, "REG\t" + this.user + "\t" + proof);
         String reply = readLine(in);
         if (reply == null || !reply.startsWith("OK")) {
            s.close();
            return fail(-3);
         }
         s.setSoTimeout(0);
         synchronized (closeMonitor) {
            controlSocket = s;
            controlOutput = out;
         }
         lastControlTime = NetUtil.currentMillis();
         connected = true;
         synchronized (stateLock) {
            state = STATE_RUNNING;
         }
         if (serve) {
            final InputStream cin = in;
            controlThread = startDaemon("session-control", () -> controlLoop(cin));
         }
         return 0;
      } catch (Exception e) {
         try {
            if (s != null)
               s.close();
         } catch (Exception x) {
         }
         return fail(-3);
      }
   }

   /**
    * Listens for direct sessions on localPort (0 picks a free one) and tells the broker the local
    * and the external (forwarded) port, 0 when there is none. Returns 0, or -3 when the port
    * cannot be bound.
    */
   public int listen(int localPort, int externalPort) {
      if (controlSocket == null)
         return fail(-1);
      try {
         if (listenSocket == null || listenPort != localPort) {
            ServerSocket old = listenSocket;
            ServerSocket ss = new ServerSocket();
            try {
               ss.setReuseAddress(true);
               ss.bind(new InetSocketAddress(localPort));
            } catch (IOException e) {
               ss.close();
               throw e;
            }
            listenSocket = ss;
            listenPort = localPort;
            if (old != null)
               old.close();
            final ServerSocket lss = ss;
            listenThread = startDaemon("session-listen", () -> listenLoop(lss));
            openDatagram(ss.getLocalPort());
         }
         this.externalPort = externalPort;
         sendControl("LISTEN\t" + NetUtil.localIpv4Address() + "\t" + listenSocket.getLocalPort() + "\t" + externalPort);
         return 0;
      } catch (Exception e) {
         return fail(-3);
      }
   }

   /**
    * Waits up to timeout ms (-1 without limit) for a peer session. err.count is 0 with a session,
    * -2 on timeout, -1 when this session is not registered.
    */
   public Session accept(long timeout, Counter err) {
      long start = NetUtil.currentMillis();
      synchronized (acceptQueue) {
         while (true) {
            if (!acceptQueue.isEmpty()) {
               if (err != null)
                  err.count = 0;
               return acceptQueue.removeFirst();
            }
            if (controlSocket == null) {
               if (err != null)
                  err.count = -1;
               return null;
            }
            long left = (timeout < 0) ? 1000 : timeout - NetUtil.unsignedDiff(start, NetUtil.currentMillis());
            if (left <= 0) {
               if (err != null)
                  err.count = -2;
               return null;
            }
            try {
               acceptQueue.wait(left);
            } catch (InterruptedException e) {
               if (err != null)
                  err.count = -2;
               return null;
            }
         }
      }
   }

   public void setHeartbeatInterval(int ms) {
      heartbeatInterval = ms;
   }

   public int getHeartbeatInterval() {
      return heartbeatInterval;
   }

   /**
    * Milliseconds since the broker link (or, for a peer session, the peer) was last heard from.
    */
   public long getIdleTime() {
      long last = (controlSocket != null) ? lastControlTime : lastReceiveTime;
      return NetUtil.unsignedDiff(last, NetUtil.currentMillis());
   }

   private void controlLoop(InputStream in) {
      Socket cs = controlSocket;
      try {
         int hb = (heartbeatInterval > 0) ? heartbeatInterval : 30000;
         cs.setSoTimeout(Math.min(hb, 1000));
         long lastPing = NetUtil.currentMillis();
         StringBuilder line = new StringBuilder();
         while (controlSocket == cs && !cs.isClosed()) {
            int c;
            try {
               c = in.read();
            } catch (SocketTimeoutException te) {
               hb = (heartbeatInterval > 0) ? heartbeatInterval : 30000;
               if (hb <= NetUtil.unsignedDiff(lastPing, NetUtil.currentMillis())) {
                  sendControl("PING");
                  lastPing = NetUtil.currentMillis();
               }
               continue;
            }
            if (c < 0)
               break;
            if (c != '\n') {
               line.append((char) c);
               continue;
            }
            lastControlTime = NetUtil.currentMillis();
            String[] f = line.toString().split("\t", -1);
            line.setLength(0);
            if ("RELAY".equals(f[0]) && f.length >= 2)
               attachRelay(f[1], f.length >= 3 ? f[2] : "");
         }
      } catch (Exception e) {
      }
      synchronized (closeMonitor) {
         if (controlSocket == cs) {
            try {
               cs.close();
            } catch (Exception e) {
            }
            controlSocket = null;
            controlOutput = null;
            connected = false;
         }
      }
      synchronized (acceptQueue) {
         acceptQueue.notifyAll();
      }
   }

   private void listenLoop(ServerSocket ss) {
      while (!ss.isClosed()) {
         try {
            Socket s = ss.accept();
            String addr = s.getInetAddress().getHostAddress() + ":" + s.getPort();
            queueAccepted(s, addr);
         } catch (Exception e) {
            if (ss.isClosed())
               break;
         }
      }
   }

   /**
    * Binds the UDP port that matches the TCP listening port; UDP peers then reach this device
    * there. A port that cannot be bound leaves UDP off.
    */
   private void openDatagram(int port) {
      java.net.DatagramSocket old = datagramSocket;
      datagramSocket = null;
      if (old != null)
         old.close();
      try {
         final java.net.DatagramSocket ds = new java.net.DatagramSocket(port);
         datagramSocket = ds;
         datagramThread = startDaemon("session-datagram", () -> datagramLoop(ds));
      } catch (Exception e) {
      }
   }

   /**
    * Hands each datagram to the link it belongs to (by peer address and connection id); a SYN for
    * no known link opens one and queues its session for accept(), anything else unknown (a late
    * SYN of a link closed in the last 10 minutes included) is answered with RST.
    */
   private void datagramLoop(java.net.DatagramSocket ds) {
      byte[] buf = new byte[UdpLink.HEADER + UdpLink.PAYLOAD + 64];
      java.net.DatagramPacket dp = new java.net.DatagramPacket(buf, buf.length);
      while (!ds.isClosed()) {
         try {
            dp.setLength(buf.length);
            ds.receive(dp);
         } catch (Exception e) {
            if (ds.isClosed())
               break;
            continue;
         }
         Packet p = UdpLink.parse(dp);
         if (p == null)
            continue;
         InetSocketAddress from = (InetSocketAddress) dp.getSocketAddress();
         HashNode probe = new HashNode(this);
         probe.set(p.header.connectionId, UdpLink.keyOf(from), null, false);
         String linkKey = from.getAddress().getHostAddress() + ":" + from.getPort() + "/" + p.header.connectionId;
         HashNode found;
         synchronized (links) {
            found = links.find(probe);
            if (found != null && (found.connection == null || found.connection.udp == null || found.connection.udp.isClosed())) {
               links.remove(found);
               closedLinks.add(linkKey);
               found = null;
            }
         }
         if (found != null) {
            found.connection.udp.onPacket(p);
         } else if (p.header.flagBit0 && !p.header.flagBit1 && !closedLinks.contains(linkKey)) {
            Session peer = newAcceptedPeer();
            UdpLink link = new UdpLink(peer, ds, false, from, p.header.connectionId,
                  1 + random.nextInt(0x3FFFFFFF), linkWindow());
            link.node.connection = peer;
            synchronized (links) {
               links.add(link.node);
            }
            link.acceptSyn(p.header.seq);
            peer.attachUdp(link, from.getAddress().getHostAddress() + ":" + from.getPort());
            enqueueAccepted(peer);
         } else if (!p.header.flagBit3) {
            Packet rst = new Packet(UdpLink.HEADER);
            rst.header.connectionId = p.header.connectionId;
            rst.header.flagBit3 = true;
            rst.header.write(rst.getData(), 0);
            try {
               ds.send(new java.net.DatagramPacket(rst.getData(), rst.length, from));
            } catch (Exception e) {
            }
         }
      }
   }

   private int linkWindow() {
      int w = Math.max(sendWindow, recvWindow);
      if (w <= 0)
         w = 256;
      return Math.max(32, Math.min(1024, w));
   }

   /**
    * Opens the relay link for a ticket the broker announced. A ticket seen before is refused.
    */
   private void attachRelay(String ticket, String peerAddress) {
      String key = "ticket:" + ticket;
      if (seenTickets.contains(key))
         return;
      seenTickets.add(key);
      Socket s = null;
      try {
         s = new Socket();
         s.connect(new InetSocketAddress(host, port), 10000);
         s.setSoTimeout(10000);
         writeLine(s.getOutputStream(), "ATTACH\t" + ticket);
         String reply = readLine(s.getInputStream());
         if (reply == null || !reply.startsWith("OK")) {
            s.close();
            return;
         }
         s.setSoTimeout(0);
         Session peer = newAcceptedPeer();
         peer.protocol = PROTO_TCP_RELAY;
         peer.attach(s, peerAddress);
         enqueueAccepted(peer);
      } catch (Exception e) {
         try {
            if (s != null)
               s.close();
         } catch (Exception x) {
         }
      }
   }

   private void queueAccepted(Socket s, String addr) throws IOException {
      Session peer = newAcceptedPeer();
      peer.attach(s, addr);
      enqueueAccepted(peer);
   }

   /** A session for a peer that reached this one, with this session's settings. */
   private Session newAcceptedPeer() {
      Session peer = new Session();
      peer.acceptedSide = true;
      peer.ttl = ttl;
      peer.sendWindow = sendWindow;
      peer.recvWindow = recvWindow;
      peer.priority = priority;
      return peer;
   }

   /** Hands an attached peer to accept(). */
   private void enqueueAccepted(Session peer) {
      synchronized (acceptQueue) {
         acceptQueue.addLast(peer);
         acceptQueue.notifyAll();
      }
   }

   private void sendControl(String text) {
      OutputStream out = controlOutput;
      if (out == null)
         return;
      try {
         synchronized (out) {
            writeLine(out, text);
         }
      } catch (Exception e) {
      }
   }

   // ------------------------------------------------------------------ connect (client side)

   /**
    * Starts (flags != 0) or polls (flags 0) a session to the device registered as user at the
    * broker host:port, and waits up to waitMs for it. timeout bounds the whole attempt. Returns 0
    * when connected, -2 while pending, -8 when the broker does not know the peer, -1 for a
    * protocol this session does not carry, -3 on other failures.
    */
   public int connect(String host, int port, String user, int timeout, int waitMs, int flags) {
      if (connected && (socket != null || udp != null))
         return 0;
      if (flags != 0 && worker == null) {
         this.host = host;
         this.port = port;
         this.user = TextUtil.nonNullOrDefault(user, "", true);
         this.protocol = flags & 0x0F;
         if (protocol == PROTO_UDP_RELAY)
            return fail(-1);
         if (protocol != PROTO_UDP && protocol != PROTO_TCP && protocol != PROTO_TCP_PFW && protocol != PROTO_TCP_RELAY)
            return fail(-1);
         connectDeadline = NetUtil.currentMillis() + ((timeout > 0) ? timeout : 40000);
         connectResult = -2;
         synchronized (stateLock) {
            state = STATE_CONNECTING;
            processors = new PacketProcessor[] { new ConnectStep(), new ReceiveStep() };
         }
         worker = new ConnectionThread(this);
         worker.setDaemon(true);
         worker.start();
      } else if (worker == null && (connectResult == -2 || connectResult == 0)) {
         return fail(-1);
      }

      long start = NetUtil.currentMillis();
      synchronized (stateLock) {
         while (connectResult == -2) {
            long left = waitMs - NetUtil.unsignedDiff(start, NetUtil.currentMillis());
            if (left <= 0)
               break;
            try {
               stateLock.wait(left);
            } catch (InterruptedException e) {
               break;
            }
         }
      }
      int rc = connectResult;
      if (rc < 0 && rc != -2)
         lastError = rc;
      return rc;
   }

   private void connectDone(int rc) {
      synchronized (stateLock) {
         connectResult = rc;
         stateLock.notifyAll();
      }
   }

   /** First step of a connecting session: find the peer and set up the link. */
   private class ConnectStep implements PacketProcessor {
      @Override
      public void process(Session s) {
         int rc;
         try {
            rc = (protocol == PROTO_TCP_RELAY) ? connectRelay() : connectDirect();
         } catch (Exception e) {
            rc = -3;
         }
         if (rc == 0) {
            synchronized (stateLock) {
               state = STATE_STEP_DONE;
            }
         } else {
            synchronized (stateLock) {
               state = STATE_CLOSED;
            }
         }
         connectDone(rc);
      }
   }

   /** Second step: reads frames until the link ends. */
   private class ReceiveStep implements PacketProcessor {
      @Override
      public void process(Session s) {
         receiveLoop();
      }
   }

   private int connectDirect() throws IOException {
      String[] addr;
      Socket b = new Socket();
      try {
         b.connect(new InetSocketAddress(host, port), (int) Math.max(1000, remaining()));
         b.setSoTimeout((int) Math.max(1000, remaining()));
         writeLine(b.getOutputStream(), "FIND\t" + user);
         String reply = readLine(b.getInputStream());
         if (reply == null)
            return -3;
         if (reply.startsWith("NOTFOUND"))
            return -8;
         addr = reply.split("\t", -1);
         if (!"ADDR".equals(addr[0]) || addr.length < 5)
            return -3;
      } finally {
         try {
            b.close();
         } catch (Exception e) {
         }
      }
      String ip;
      int p;
      try {
         if (protocol == PROTO_TCP_PFW) {
            ip = addr[3];
            p = Integer.parseInt(addr[4].trim());
         } else {
            ip = addr[1];
            p = Integer.parseInt(addr[2].trim());
         }
      } catch (NumberFormatException e) {
         return -3;
      }
      if (ip.isEmpty() || p <= 0)
         return -3;
      if (protocol == PROTO_UDP) {
         java.net.DatagramSocket ds = new java.net.DatagramSocket();
         UdpLink link = new UdpLink(this, ds, true, new InetSocketAddress(ip, p), UdpLink.randomId(random),
               1 + random.nextInt(0x3FFFFFFF), linkWindow());
         if (!link.connect(Math.max(1000, Math.min(5000, remaining())))) {
            link.close(true);
            return -3;
         }
         attachUdp(link, ip + ":" + p);
         return closing ? -3 : 0;
      }
      Socket s = new Socket();
      try {
         s.connect(new InetSocketAddress(ip, p), (int) Math.max(1000, Math.min(5000, remaining())));
      } catch (IOException e) {
         try {
            s.close();
         } catch (Exception x) {
         }
         return -3;
      }
      attach(s, ip + ":" + p);
      return 0;
   }

   private int connectRelay() throws IOException {
      Socket s = new Socket();
      try {
         s.connect(new InetSocketAddress(host, port), (int) Math.max(1000, remaining()));
         s.setSoTimeout((int) Math.max(1000, remaining()));
         writeLine(s.getOutputStream(), "CONNECT\t" + user);
         String reply = readLine(s.getInputStream());
         if (reply == null || reply.startsWith("ERR")) {
            s.close();
            return -3;
         }
         if (reply.startsWith("NOTFOUND")) {
            s.close();
            return -8;
         }
         if (!reply.startsWith("OK")) {
            s.close();
            return -3;
         }
         String[] f = reply.split("\t", -1);
         s.setSoTimeout(0);
         attach(s, f.length > 1 ? f[1] : (host + ":" + port));
         return 0;
      } catch (IOException e) {
         s.close();
         throw e;
      }
   }

   private long remaining() {
      long left = connectDeadline - NetUtil.currentMillis();
      return left > 0 ? left : 1;
   }

   /** Runs r on a daemon thread of the given name. */
   private static Thread startDaemon(String name, Runnable r) {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      t.start();
      return t;
   }

   /** Takes over a connected socket for session data. */
   private void attach(Socket s, String addr) throws IOException {
      if (closing) {
         s.close();
         throw new IOException("session closed");
      }
      s.setTcpNoDelay(noDelay);
      if (bufferSize > 0) {
         s.setSendBufferSize(bufferSize);
         s.setReceiveBufferSize(bufferSize);
      }
      synchronized (closeMonitor) {
         socket = s;
         input = s.getInputStream();
         output = s.getOutputStream();
      }
      begin(addr);
   }

   /** Takes over an established UDP link for session data. */
   private void attachUdp(UdpLink link, String addr) {
      if (closing) {
         link.close(true);
         return;
      }
      synchronized (closeMonitor) {
         udp = link;
         input = link.in;
         output = link.out;
      }
      begin(addr);
   }

   /** Starts session data over the socket or link just attached. */
   private void begin(String addr) {
      remoteAddress = TextUtil.nonNullOrDefault(addr, "", true);
      if (recvWindow > 0)
         receiveLimit = Math.max(65536, recvWindow * 1400);
      long now = NetUtil.currentMillis();
      lastReceiveTime = now;
      lastSendTime = now;
      synchronized (receiveMonitor) {
         endOfStream = false;
      }
      connected = true;
      if (acceptedSide) {
         synchronized (stateLock) {
            state = STATE_RUNNING;
            processors = new PacketProcessor[] { new ReceiveStep() };
         }
         worker = new ConnectionThread(this);
         worker.setDaemon(true);
         worker.start();
      }
      sendPing();
   }

   /** The peer reset the UDP link. */
   void linkReset() {
      ResetHandler.getInstance().process(this);
   }

   // ------------------------------------------------------------------ data

   /**
    * Reads up to len bytes, waiting up to timeout ms (-1 without limit). Returns the count, -1 at
    * the end of the stream, -2 on timeout, -9 when the peer was silent for longer than the ttl.
    */
   public int read(byte[] buf, int off, int len, long timeout) {
      if (buf == null || off < 0 || len < 0 || off + len > buf.length)
         return fail(-3);
      long start = NetUtil.currentMillis();
      synchronized (receiveMonitor) {
         while (true) {
            if (!receiveQueue.isEmpty()) {
               int n = receiveQueue.take(buf, off, len);
               receiveMonitor.notifyAll();
               synchronized (timeLock) {
                  lastActiveTime = NetUtil.currentMillis();
               }
               return n;
            }
            if (len == 0)
               return 0;
            if (endOfStream || (socket == null && udp == null))
               return resetReceived && lastError == -9 ? -9 : -1;
            long left = (timeout < 0) ? 1000 : timeout - NetUtil.unsignedDiff(start, NetUtil.currentMillis());
            if (left <= 0)
               return -2;
            try {
               receiveMonitor.wait(left);
            } catch (InterruptedException e) {
               return -2;
            }
         }
      }
   }

   /**
    * Writes len bytes as frames, encrypted when the session encrypts (see the class comment).
    * Returns len, -1 when the session is not connected, -3 on a socket failure. The timeout is
    * not used by a TCP link, which blocks until the bytes are taken; dequeue likewise, as each
    * frame leaves at once.
    */
   public int write(byte[] buf, int off, int len, long timeout, boolean dequeue) {
      if (buf == null || off < 0 || len < 0 || off + len > buf.length)
         return fail(-3);
      OutputStream out = output;
      if (out == null || !connected)
         return fail(-1);
      try {
         synchronized (sendMonitor) {
            int pos = 0;
            while (pos < len) {
               int n = Math.min(MAX_FRAME, len - pos);
               writeFrame(out, buf, off + pos, n);
               pos += n;
            }
            lastSendTime = NetUtil.currentMillis();
         }
         synchronized (timeLock) {
            lastActiveTime = NetUtil.currentMillis();
         }
         return len;
      } catch (IOException e) {
         shutdownLink();
         return fail(-3);
      }
   }

   private void writeFrame(OutputStream out, byte[] buf, int off, int len) throws IOException {
      byte[] key = encryptKey;
      boolean encrypt = key != null && (acceptedSide || peerEncrypts);
      byte[] body;
      int bodyLen;
      int flags = 0;
      if (encrypt) {
         body = new byte[NetUtil.cipherValueMode(len, true) & 0xFFFFFF];
         bodyLen = NetUtil.encryptPacket(buf, off, len, body, 0, body.length, key, key.length,
               counterIv(encryptedSent), 8, null, 0);
         if (bodyLen < 0)
            throw new IOException("encrypt failed");
         encryptedSent++;
         flags = FLAG_ENCRYPTED;
         off = 0;
      } else {
         body = buf;
         bodyLen = len;
      }
      byte[] frame = new byte[4 + bodyLen];
      putInt(frame, 0, flags | bodyLen);
      System.arraycopy(body, encrypt ? 0 : off, frame, 4, bodyLen);
      out.write(frame);
      out.flush();
   }

   private void sendPing() {
      OutputStream out = output;
      if (out == null)
         return;
      try {
         synchronized (sendMonitor) {
            pingSentAt = NetUtil.currentMillis();
            out.write(new byte[] { 0x40, 0, 0, 1, 1 });
            out.flush();
            lastSendTime = pingSentAt;
         }
      } catch (IOException e) {
      }
   }

   private void sendPong() {
      OutputStream out = output;
      if (out == null)
         return;
      try {
         synchronized (sendMonitor) {
            out.write(new byte[] { 0x40, 0, 0, 1, 2 });
            out.flush();
         }
      } catch (IOException e) {
      }
   }

   /**
    * Reads frames into the receive queue until the link ends. A silent peer is pinged every third
    * of the ttl and dropped after a whole ttl.
    */
   void receiveLoop() {
      Socket s = socket;
      InputStream in = input;
      byte[] head = new byte[4];
      try {
         if (s != null)
            s.setSoTimeout(1000);
         while (!linkClosed()) {
            if (!readFully(in, head, 4))
               break;
            int word = getInt(head, 0);
            int len = word & 0xFFFFFF;
            byte[] body = new byte[len];
            if (!readFully(in, body, len))
               break;
            lastReceiveTime = NetUtil.currentMillis();
            if ((word & FLAG_CONTROL) != 0) {
               if (len > 0 && body[0] == 1)
                  sendPong();
               else if (len > 0 && body[0] == 2 && pingSentAt > 0)
                  roundTrip = NetUtil.unsignedDiff(pingSentAt, NetUtil.currentMillis());
               continue;
            }
            byte[] data = body;
            if ((word & FLAG_ENCRYPTED) != 0) {
               byte[] key = decryptKey;
               if (key == null)
                  break;
               byte[] plain = new byte[len];
               int n = NetUtil.decryptPacket(body, 0, len, plain, 0, plain.length, key, key.length,
                     counterIv(encryptedReceived), 8, null, 0);
               if (n < 0)
                  break;
               encryptedReceived++;
               peerEncrypts = true;
               data = (n == len) ? plain : java.util.Arrays.copyOf(plain, n);
            }
            if (data.length == 0)
               continue;
            synchronized (receiveMonitor) {
               while (receiveQueue.queued >= receiveLimit && !linkClosed())
                  receiveMonitor.wait(1000);
               receiveQueue.add(data);
               receiveMonitor.notifyAll();
            }
         }
      } catch (Exception e) {
      }
      if (!linkClosed() || !endOfStream)
         ResetHandler.getInstance().process(this);
   }

   private boolean linkClosed() {
      Socket s = socket;
      UdpLink u = udp;
      if (s != null)
         return s.isClosed();
      return u == null || u.isClosed();
   }

   /**
    * Reads n bytes; between bytes it keeps the link alive and checks the ttl. False at the end of
    * the stream, on close or when the ttl ran out.
    */
   private boolean readFully(InputStream in, byte[] b, int n) throws IOException {
      int got = 0;
      while (got < n) {
         int r;
         try {
            r = in.read(b, got, n - got);
         } catch (SocketTimeoutException te) {
            long idle = NetUtil.unsignedDiff(lastReceiveTime, NetUtil.currentMillis());
            int limit = (ttl > 0) ? ttl : 0;
            if (limit > 0 && idle > limit) {
               lastError = -9;
               return false;
            }
            int hb = (limit > 0) ? limit / 3 : ((heartbeatInterval > 0) ? heartbeatInterval : 30000);
            if (hb <= NetUtil.unsignedDiff(lastSendTime, NetUtil.currentMillis())) {
               sendPing();
               lastSendTime = NetUtil.currentMillis();
            }
            if (linkClosed())
               return false;
            continue;
         }
         if (r < 0)
            return false;
         got += r;
      }
      return true;
   }

   // ------------------------------------------------------------------ keys and settings

   /** 0, or -1 for a null key. An empty key turns encryption of writes off. */
   public int setEncryptKey(String key) {
      if (key == null)
         return fail(-1);
      synchronized (sendMonitor) {
         encryptKey = key.isEmpty() ? null : utf8(key);
      }
      return 0;
   }

   /** 0, or -1 for a null key. */
   public int setDecryptKey(String key) {
      if (key == null)
         return fail(-1);
      decryptKey = key.isEmpty() ? null : utf8(key);
      return 0;
   }

   /** Milliseconds a peer may stay silent before the session is dropped; 0 keeps it forever. */
   public void setTtl(int ttl) {
      this.ttl = ttl;
   }

   public int setSendWindow(short value) {
      sendWindow = value;
      return 0;
   }

   /** The receive window, in packets of about 1400 bytes, bounds the data queued for read(). */
   public int setRecvWindow(short value) {
      recvWindow = value;
      if (value > 0)
         receiveLimit = Math.max(65536, value * 1400);
      return 0;
   }

   public int setPriority(short value) {
      priority = value;
      Socket s = socket;
      if (s != null) {
         try {
            s.setTrafficClass(value >= 64 ? 0x10 : 0x08);
         } catch (Exception e) {
         }
      }
      return 0;
   }

   /** Socket buffer sizes, in bytes, for the link now and later. */
   public void setBufferSize(int size) {
      bufferSize = size;
      Socket s = socket;
      if (s != null && size > 0) {
         try {
            s.setSendBufferSize(size);
            s.setReceiveBufferSize(size);
         } catch (Exception e) {
         }
      }
   }

   /** OPT_TTL, OPT_HEARTBEAT, OPT_BUFFER or OPT_NODELAY; 0, or -1 for an unknown option. */
   public int setOption(int option, int value) {
      switch (option) {
         case OPT_TTL:
            setTtl(value);
            return 0;
         case OPT_HEARTBEAT:
            setHeartbeatInterval(value);
            return 0;
         case OPT_BUFFER:
            setBufferSize(value);
            return 0;
         case OPT_NODELAY:
            applyOption(0, value != 0);
            return 0;
         default:
            return fail(-1);
      }
   }

   /**
    * Applied just before a write: value, when positive, is the send buffer size in bytes; flag
    * turns Nagle's delay off (true) or on.
    */
   public void applyOption(int value, boolean flag) {
      noDelay = flag;
      Socket s = socket;
      if (s == null)
         return;
      try {
         if (value > 0)
            s.setSendBufferSize(value);
         s.setTcpNoDelay(flag);
      } catch (Exception e) {
      }
   }

   public void setCallback(Ready callback) {
      this.callback = callback;
   }

   public boolean isConnected() {
      return connected && (socket != null || udp != null || controlSocket != null) && !resetReceived;
   }

   /**
    * Connected, heard from within the ttl, and allowed by the callback.
    */
   public boolean isReady() {
      if (!isConnected())
         return false;
      if (ttl > 0 && (socket != null || udp != null) && NetUtil.unsignedDiff(lastReceiveTime, NetUtil.currentMillis()) > ttl)
         return false;
      return callback == null || callback.isReady();
   }

   /** Last measured round trip in ms, 0 before the first pong. */
   public long getRoundTrip() {
      return roundTrip;
   }

   /** Bytes received and not yet read. */
   public int getCount() {
      synchronized (receiveMonitor) {
         return receiveQueue.queued;
      }
   }

   public int getLastError() {
      return lastError;
   }

   /** True for a session set up through the broker's relay. */
   public boolean isRelayed() {
      return protocol == PROTO_TCP_RELAY && socket != null;
   }

   /** "ip:port" of the peer (for a relayed session, as the broker reports it). */
   public String getRemoteAddress() {
      return remoteAddress;
   }

   public void close() {
      closing = true;
      closeControl();
      java.net.DatagramSocket ds = datagramSocket;
      datagramSocket = null;
      if (ds != null)
         ds.close();
      ServerSocket ss = listenSocket;
      listenSocket = null;
      if (ss != null) {
         try {
            ss.close();
         } catch (Exception e) {
         }
      }
      shutdownLink();
      synchronized (stateLock) {
         state = STATE_CLOSED;
         if (connectResult == -2)
            connectResult = -3;
         stateLock.notifyAll();
      }
      synchronized (acceptQueue) {
         while (!acceptQueue.isEmpty())
            acceptQueue.removeFirst().close();
         acceptQueue.notifyAll();
      }
   }

   /** Called by ConnectionThread when the processing steps have ended. */
   void onProcessExit() {
      shutdownLink();
      worker = null;
   }

   /** Closes the data link; readers get the rest of the queue, then -1. */
   void shutdownLink() {
      Socket s;
      UdpLink u;
      synchronized (closeMonitor) {
         s = socket;
         u = udp;
         output = null;
         connected = connected && controlSocket != null;
         closeMonitor.notifyAll();
      }
      if (s != null) {
         try {
            s.close();
         } catch (Exception e) {
         }
      }
      if (u != null)
         u.close(false);
      synchronized (receiveMonitor) {
         endOfStream = true;
         receiveMonitor.notifyAll();
      }
   }

   private void closeControl() {
      Socket cs;
      synchronized (closeMonitor) {
         cs = controlSocket;
         controlSocket = null;
         controlOutput = null;
      }
      if (cs != null) {
         try {
            cs.close();
         } catch (Exception e) {
         }
      }
   }

   // ------------------------------------------------------------------ helpers

   private int fail(int code) {
      lastError = code;
      return code;
   }

   private static byte[] counterIv(long n) {
      byte[] iv = new byte[8];
      for (int i = 7; i >= 0; i--) {
         iv[i] = (byte) n;
         n >>>= 8;
      }
      return iv;
   }

   private static byte[] utf8(String s) {
      try {
         return s.getBytes("UTF-8");
      } catch (Exception e) {
         return s.getBytes();
      }
   }

   private static void putInt(byte[] b, int off, int v) {
      b[off] = (byte) (v >>> 24);
      b[off + 1] = (byte) (v >>> 16);
      b[off + 2] = (byte) (v >>> 8);
      b[off + 3] = (byte) v;
   }

   private static int getInt(byte[] b, int off) {
      return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
   }

   static void writeLine(OutputStream out, String line) throws IOException {
      out.write((line + "\n").getBytes("UTF-8"));
      out.flush();
   }

   /** One LF-terminated line (without the LF), or null at the end of the stream. */
   static String readLine(InputStream in) throws IOException {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      while (true) {
         int c = in.read();
         if (c < 0) {
            if (bytes.size() == 0)
               return null;
            break;
         }
         if (c == '\n')
            break;
         if (c != '\r')
            bytes.write(c);
      }
      return new String(bytes.toByteArray(), "UTF-8");
   }
}

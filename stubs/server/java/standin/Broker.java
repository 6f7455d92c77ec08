/*
 * Stand-in for the service's broker/relay server, which can't be had here. It speaks the broker
 * control link that app.net.Session defines (REG, LISTEN, PING, FIND, CONNECT, ATTACH, RELAY) on
 * this machine: devices register under their id with a proof made from the secret that the
 * account server stand-in issued them, clients look a device up or ask for a relayed session, and
 * the broker pipes the bytes of the two links. It runs only for tests and the start command.
 */
package standin;

import app.archive.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Broker {

    /** A registered device: its control link and the addresses it listens on. */
    static class Device {
        final String user;
        final Socket control;
        final OutputStream out;
        String localIp = "";
        volatile int localPort;
        int externalPort;

        Device(String user, Socket control) throws IOException {
            this.user = user;
            this.control = control;
            this.out = control.getOutputStream();
        }

        void send(String line) throws IOException {
            synchronized (out) {
                writeLine(out, line);
            }
        }
    }

    private final Accounts accounts;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, SynchronousQueue<Socket>> tickets = new ConcurrentHashMap<>();
    private final AtomicLong nextTicket = new AtomicLong(1);
    private ServerSocket server;

    public Broker(Accounts accounts) {
        this.accounts = accounts;
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = StandIns.listen(port, this::serve, "broker", "broker-link");
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Device d : devices.values())
            d.control.close();
    }

    public boolean isRegistered(String user) {
        return devices.containsKey(user);
    }

    /** The device has told where it listens (LISTEN), so a FIND gets its address. */
    public boolean isListening(String user) {
        Device d = devices.get(user);
        return d != null && d.localPort > 0;
    }

    private void serve(Socket s) {
        try {
            String line = readLine(s.getInputStream());
            if (line == null) {
                s.close();
                return;
            }
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "REG":
                    register(s, f);
                    break;
                case "FIND":
                    find(s, f);
                    break;
                case "CONNECT":
                    connect(s, f);
                    break;
                case "ATTACH":
                    attach(s, f);
                    break;
                default:
                    writeLine(s.getOutputStream(), "ERR\tunknown request");
                    s.close();
            }
        } catch (IOException e) {
            close(s);
        }
    }

    private void register(Socket s, String[] f) throws IOException {
        String user = f.length > 1 ? f[1] : "";
        String proof = f.length > 2 ? f[2] : "";
        String secret = accounts.deviceSecret(user);
        if (secret == null || !TextUtil.cryptTextWithKey(user, secret, true).equals(proof)) {
            writeLine(s.getOutputStream(), "ERR\tunknown device");
            s.close();
            return;
        }
        Device d = new Device(user, s);
        Device old = devices.put(user, d);
        if (old != null)
            close(old.control);
        d.send("OK\t" + address(s));
        InputStream in = s.getInputStream();
        try {
            String line;
            while ((line = readLine(in)) != null) {
                String[] c = line.split("\t", -1);
                if ("LISTEN".equals(c[0]) && c.length >= 4) {
                    d.localIp = c[1];
                    d.localPort = parse(c[2]);
                    d.externalPort = parse(c[3]);
                    d.send("OK");
                } else if ("PING".equals(c[0])) {
                    d.send("PONG");
                }
            }
        } finally {
            devices.remove(user, d);
            close(s);
        }
    }

    private void find(Socket s, String[] f) throws IOException {
        Device d = devices.get(f.length > 1 ? f[1] : "");
        if (d == null || d.localPort <= 0)
            writeLine(s.getOutputStream(), "NOTFOUND");
        else
            writeLine(s.getOutputStream(), "ADDR\t" + d.localIp + "\t" + d.localPort + "\t"
                    + d.control.getInetAddress().getHostAddress() + "\t" + d.externalPort);
        s.close();
    }

    private void connect(Socket s, String[] f) throws IOException {
        Device d = devices.get(f.length > 1 ? f[1] : "");
        if (d == null) {
            writeLine(s.getOutputStream(), "NOTFOUND");
            s.close();
            return;
        }
        String ticket = String.valueOf(nextTicket.getAndIncrement());
        SynchronousQueue<Socket> q = new SynchronousQueue<>();
        tickets.put(ticket, q);
        Socket peer;
        try {
            d.send("RELAY\t" + ticket + "\t" + address(s));
            peer = q.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            peer = null;
        } finally {
            tickets.remove(ticket);
        }
        if (peer == null) {
            writeLine(s.getOutputStream(), "ERR\tdevice did not attach");
            s.close();
            return;
        }
        writeLine(peer.getOutputStream(), "OK");
        writeLine(s.getOutputStream(), "OK\t" + address(d.control));
        pipe(s, peer);
        pipe(peer, s);
    }

    private void attach(Socket s, String[] f) throws IOException {
        SynchronousQueue<Socket> q = tickets.get(f.length > 1 ? f[1] : "");
        if (q == null || !q.offer(s)) {
            writeLine(s.getOutputStream(), "ERR\tno such ticket");
            s.close();
        }
    }

    private static void pipe(Socket from, Socket to) {
        StandIns.daemon(() -> {
            byte[] buf = new byte[16384];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // one side went away
            }
            close(from);
            close(to);
        }, "broker-relay");
    }

    private static String address(Socket s) {
        return s.getInetAddress().getHostAddress() + ":" + s.getPort();
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes("UTF-8"));
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                if (bytes.size() == 0)
                    return null;
                break;
            }
            if (c != '\r')
                bytes.write(c);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }
}

package net.zenvalin.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the service's broker/relay, for running the app and its tests on one machine. It
 * speaks the control lines app.net.Session defines (REG, LISTEN, PING, FIND, CONNECT, ATTACH, see
 * that class): it keeps the registered devices by user name, answers FIND with a device's
 * addresses, and for CONNECT asks the device (RELAY line on its registration link) to attach a
 * new link, then pipes the two links together. It checks no credentials.
 */
public class BrokerStub {

    private static class Device {
        final String user;
        final Socket control;
        final OutputStream out;
        String localIp = "";
        int localPort;
        int externalPort;

        Device(String user, Socket control, OutputStream out) {
            this.user = user;
            this.control = control;
            this.out = out;
        }
    }

    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, Socket> waiting = new HashMap<String, Socket>();
    private final Map<String, String> waitingAddress = new HashMap<String, String>();
    private ServerSocket server;
    private int ticketSeq;

    /** Listens on port (0 picks a free one) and serves in the background; returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        Thread t = new Thread("broker-stub") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        Thread h = new Thread("broker-link") {
                            @Override
                            public void run() {
                                handle(s);
                            }
                        };
                        h.setDaemon(true);
                        h.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        synchronized (devices) {
            for (Device d : devices.values())
                closeQuietly(d.control);
            devices.clear();
        }
    }

    private void handle(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null) {
                s.close();
                return;
            }
            String[] f = line.split("\t", -1);
            String peer = s.getInetAddress().getHostAddress() + ":" + s.getPort();
            if ("REG".equals(f[0]) && f.length >= 2) {
                Device d = new Device(f[1], s, out);
                synchronized (devices) {
                    Device old = devices.put(d.user, d);
                    if (old != null)
                        closeQuietly(old.control);
                }
                send(d, "OK\t" + peer);
                controlLoop(d, in);
            } else if ("FIND".equals(f[0]) && f.length >= 2) {
                Device d;
                synchronized (devices) {
                    d = devices.get(f[1]);
                }
                if (d == null)
                    writeLine(out, "NOTFOUND");
                else
                    writeLine(out, "ADDR\t" + (d.localIp.isEmpty() ? d.control.getInetAddress().getHostAddress() : d.localIp)
                            + "\t" + d.localPort + "\t"
                            + d.control.getInetAddress().getHostAddress() + "\t" + d.externalPort);
                s.close();
            } else if ("CONNECT".equals(f[0]) && f.length >= 2) {
                Device d;
                synchronized (devices) {
                    d = devices.get(f[1]);
                }
                if (d == null) {
                    writeLine(out, "NOTFOUND");
                    s.close();
                    return;
                }
                String ticket;
                synchronized (waiting) {
                    ticket = "t" + (++ticketSeq);
                    waiting.put(ticket, s);
                    waitingAddress.put(ticket, peer);
                }
                send(d, "RELAY\t" + ticket + "\t" + peer);
                // the client's link now waits for the device's ATTACH
            } else if ("ATTACH".equals(f[0]) && f.length >= 2) {
                Socket client;
                String deviceAddress = peer;
                synchronized (waiting) {
                    client = waiting.remove(f[1]);
                    waitingAddress.remove(f[1]);
                }
                if (client == null) {
                    writeLine(out, "ERR\tunknown ticket");
                    s.close();
                    return;
                }
                writeLine(out, "OK");
                writeLine(client.getOutputStream(), "OK\t" + deviceAddress);
                pipe(client, s);
                pipe(s, client);
            } else {
                writeLine(out, "ERR\tunknown command");
                s.close();
            }
        } catch (IOException e) {
            closeQuietly(s);
        }
    }

    private void controlLoop(Device d, InputStream in) throws IOException {
        try {
            while (true) {
                String line = readLine(in);
                if (line == null)
                    break;
                String[] f = line.split("\t", -1);
                if ("LISTEN".equals(f[0]) && f.length >= 4) {
                    d.localIp = f[1];
                    try {
                        d.localPort = Integer.parseInt(f[2].trim());
                        d.externalPort = Integer.parseInt(f[3].trim());
                    } catch (NumberFormatException e) {
                    }
                    send(d, "OK");
                } else if ("PING".equals(f[0])) {
                    send(d, "PONG");
                }
            }
        } finally {
            synchronized (devices) {
                if (devices.get(d.user) == d)
                    devices.remove(d.user);
            }
            closeQuietly(d.control);
        }
    }

    private static void send(Device d, String line) throws IOException {
        synchronized (d.out) {
            writeLine(d.out, line);
        }
    }

    private static void pipe(final Socket from, final Socket to) {
        Thread t = new Thread("broker-pipe") {
            @Override
            public void run() {
                byte[] buf = new byte[32768];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                }
                closeQuietly(from);
                closeQuietly(to);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes("UTF-8"));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            int c = in.read();
            if (c < 0)
                return b.size() == 0 ? null : new String(b.toByteArray(), "UTF-8");
            if (c == '\n')
                return new String(b.toByteArray(), "UTF-8");
            if (c != '\r')
                b.write(c);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null)
                s.close();
        } catch (IOException e) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 0;
        BrokerStub b = new BrokerStub();
        System.out.println("broker stand-in on port " + b.start(port));
        Thread.currentThread().join();
    }
}

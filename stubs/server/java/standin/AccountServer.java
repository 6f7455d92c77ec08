/*
 * Stand-in for the service's account server, which can't be had here. It speaks the ptpfile
 * framing (a 36-byte header, then the payload) and the command texts and JSON replies that the
 * client's command classes build and parse, on this machine. Every reply is computed from the
 * request and from the state in Accounts: registered accounts, their keys and passwords, the
 * devices that logged in for each user, and messages. It runs only for tests and the start command.
 */
package standin;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.store.NameValuePair;
import net.zenvalin.store.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AccountServer {

    static final int SUCCESS = 0, FAIL = 2, INVALID_PARM = 3, NOT_SUPPORT = 20, INVALID_USER = 25,
            INVALID_PASSWD = 26, NOT_LOGIN = 27, INVALID_DEVICE = 32, DUPLICATE_ID = 46;

    private final Accounts accounts;
    private final String brokerHost;
    private final int brokerPort;
    private ServerSocket server;

    public AccountServer(Accounts accounts, String brokerHost, int brokerPort) {
        this.accounts = accounts;
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "acenter-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "acenter");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** What one connection knows: the seed it was last given and the user it logged in as. */
    static class Conn {
        String seed = "";
        Accounts.User user;
    }

    private void serve(Socket s) {
        Conn conn = new Conn();
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String request = readMessage(in);
                if (request == null)
                    break;
                JSONObject reply;
                try {
                    reply = handle(conn, request);
                } catch (JSONException | RuntimeException e) {
                    reply = result(FAIL);
                }
                writeMessage(out, reply.toString());
            }
        } catch (IOException | JSONException e) {
            // the client went away
        }
    }

    JSONObject handle(Conn conn, String request) throws JSONException {
        ResponseParser p = new ResponseParser();
        p.parse(request);
        List<String> a = new ArrayList<>();
        List<String> v = new ArrayList<>();
        for (int i = 0; p.getPair(i) != null; i++) {
            NameValuePair pair = p.getPair(i);
            a.add(pair.getName());
            v.add(pair.getValue());
        }
        switch (p.getHeader()) {
            case "getenckey": {
                Accounts.User u = accounts.user(arg(a, 0));
                if (u == null)
                    return result(INVALID_USER);
                String hexKey = TextUtil.toHexString(u.key.getBytes(StandardCharsets.UTF_8), 0, u.key.length());
                return result(SUCCESS).put("ENCKEY", TextUtil.cryptTextWithKey(hexKey, u.password, true))
                        .put("LASTPW", "").put("LASTPWVER", "").put("LASTPWDISPVER", -1);
            }
            case "getseed":
                conn.seed = accounts.randomText(12);
                return result(SUCCESS).put("INTV", 0).put("STRV", conn.seed);
            case "login": {
                Accounts.User u = accounts.user(arg(a, 0));
                if (u == null)
                    return result(INVALID_USER);
                String password = TextUtil.cryptString(arg(a, 1), u.key, conn.seed, false);
                if (!u.password.equals(password))
                    return result(INVALID_PASSWD);
                conn.user = u;
                return result(SUCCESS).put("DISPNAME", u.name).put("LOCKCHKTIMEINSEC", -1).put("DEVMSGCNT",
                        accounts.messagesFor(u.id).size());
            }
            case "getupid": {
                if (conn.user == null)
                    return result(NOT_LOGIN);
                Accounts.Device d = accounts.device(conn.user.id, arg(a, 1), option(a, v, "devtype", "phone"));
                return result(SUCCESS).put("UPID", d.upid).put("DISPNAME", conn.user.name)
                        .put("AUTHKEY", TextUtil.cryptTextWithKey(d.secret, conn.user.password, true));
            }
            case "setpush":
                if (conn.user == null)
                    return result(NOT_LOGIN);
                for (Accounts.Device d : accounts.devicesOf(conn.user.id))
                    d.pushToken = arg(a, 0);
                return result(SUCCESS).put("INTV", 0);
            case "getbroker":
                return result(SUCCESS).put("IPADDR", brokerHost).put("PORT", brokerPort);
            case "chkalive":
            case "openconn":
                return result(SUCCESS).put("INTV", 0);
            case "logdevoff":
                return result(SUCCESS).put("INTV", 0);
            case "getdevlist": {
                if (conn.user == null)
                    return result(NOT_LOGIN);
                String owner = arg(a, 0).isEmpty() ? conn.user.id : arg(a, 0);
                JSONArray list = new JSONArray();
                for (Accounts.Device d : accounts.devicesOf(owner))
                    list.put(new JSONObject().put("DEVNAME", d.name).put("DISPNAME", d.name).put("DEVTYPE", d.type)
                            .put("DEVID", d.deviceId).put("DESC", d.description).put("UPID", d.upid)
                            .put("MESSENGER", "y").put("PUSHSUPPORT", d.pushToken.isEmpty() ? "n" : "y")
                            .put("OFF", "n").put("MCONNECTABLE", "y"));
                return result(SUCCESS).put("LIST", list);
            }
            case "moddevinfo": {
                Accounts.Device d = accounts.deviceByUpid(v.isEmpty() ? "" : v.get(0));
                if (conn.user == null)
                    return result(NOT_LOGIN);
                if (d == null || !d.user.equals(conn.user.id))
                    return result(INVALID_DEVICE);
                d.name = blank(arg(a, 1), d.name);
                d.description = blank(arg(a, 2), d.description);
                return result(SUCCESS).put("INTV", 0);
            }
            case "chkuser":
                return result(accounts.user(arg(a, 0)) == null ? SUCCESS : DUPLICATE_ID).put("INTV", 0);
            case "adduser": {
                String password = TextUtil.cryptTextWithKey(arg(a, 1), MediaUtils.getKeyString(), false);
                if (arg(a, 0).isEmpty() || password.isEmpty())
                    return result(INVALID_PARM);
                if (!accounts.addUser(arg(a, 0), password, blank(arg(a, 2), arg(a, 0)), arg(a, 3)))
                    return result(DUPLICATE_ID);
                return result(SUCCESS).put("INTV", 0);
            }
            case "getuserinfo": {
                JSONArray list = new JSONArray();
                for (String id : a) {
                    Accounts.User u = accounts.user(id);
                    if (u != null)
                        list.put(userJson(u));
                }
                return result(SUCCESS).put("TOTALCNT", list.length()).put("START", 0).put("LENGTH", list.length())
                        .put("LIST", list);
            }
            case "searchuser": {
                boolean byName = "name".equals(arg(a, 0));
                JSONArray list = new JSONArray();
                for (Accounts.User u : accounts.searchUsers(byName, arg(a, 1)))
                    list.put(userJson(u));
                return result(SUCCESS).put("TOTALCNT", list.length()).put("START", 0).put("LENGTH", list.length())
                        .put("LIST", list);
            }
            default:
                return result(NOT_SUPPORT);
        }
    }

    private static JSONObject userJson(Accounts.User u) throws JSONException {
        return new JSONObject().put("USERID", u.id).put("USERNAME", u.name).put("EMAILADDR", u.group);
    }

    private static JSONObject result(int code) throws JSONException {
        return new JSONObject().put("RESCODE", code).put("RESULT", code == SUCCESS ? "success" : "error " + code);
    }

    private static String arg(List<String> names, int i) {
        return i < names.size() ? names.get(i) : "";
    }

    private static String option(List<String> names, List<String> values, String name, String dflt) {
        int i = names.indexOf(name);
        return i >= 0 ? values.get(i) : dflt;
    }

    private static String blank(String s, String dflt) {
        return s == null || s.trim().isEmpty() ? dflt : s;
    }

    /** One framed message's text payload (without its closing NUL), or null at the end of the stream. */
    static String readMessage(DataInputStream in) throws IOException {
        byte[] header = new byte[36];
        try {
            in.readFully(header);
        } catch (java.io.EOFException e) {
            return null;
        }
        String[] f = new String(header, StandardCharsets.US_ASCII).split("\t");
        if (f.length < 6 || !"ptpfile".equals(f[0]))
            throw new IOException("bad header");
        int length = Integer.parseInt(f[5].substring(0, f[5].indexOf('\n')));
        byte[] payload = new byte[length];
        in.readFully(payload);
        int end = length;
        while (end > 0 && payload[end - 1] == 0)
            end--;
        return new String(payload, 0, end, StandardCharsets.UTF_8);
    }

    /** Writes a JSON reply: label 3 (JSON), status 0, format 0 (text), UTF-8 text with a closing NUL. */
    static void writeMessage(OutputStream out, String json) throws IOException {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[text.length + 1];
        System.arraycopy(text, 0, payload, 0, text.length);
        byte[] header = new byte[36];
        byte[] h = ("ptpfile\t0.0\t3\t0\t0\t" + payload.length + "\n\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(h, 0, header, 0, h.length);
        out.write(header);
        out.write(payload);
        out.flush();
    }
}

/*
 * Stand-in for the service's account server, which can't be had here. It speaks the ptpfile
 * framing (a 36-byte header, then the payload) and the command texts and JSON replies that the
 * client's command classes build and parse, on this machine. Every reply is computed from the
 * request and from the state in Accounts: registered accounts, their keys and passwords, the
 * devices that logged in for each user, and messages. It runs only for tests and the start command.
 */
package standin;

import app.archive.ResultCode;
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
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AccountServer {


    /** The server's urgent notice (id and page address) that login replies carry; none when empty. */
    public volatile String urgentMsgId = "";
    public volatile String urgentMsgUrl = "";

    private final Accounts accounts;
    private final Broker broker;
    private final String brokerHost;
    private final int brokerPort;
    private ServerSocket server;

    public AccountServer(Accounts accounts, Broker broker, String brokerHost, int brokerPort) {
        this.accounts = accounts;
        this.broker = broker;
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = StandIns.listen(port, this::serve, "acenter", "acenter-conn");
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** What one connection knows: the seed it was last given and the user it logged in as. */
    static class Conn {
        DataInputStream in;
        String seed = "";
        Accounts.User user;
        Accounts.Device device;
    }

    private void serve(Socket s) {
        Conn conn = new Conn();
        try (Socket socket = s) {
            DataInputStream in = conn.in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String request = readMessage(in);
                if (request == null)
                    break;
                JSONObject reply;
                try {
                    reply = handle(conn, request);
                } catch (JSONException | RuntimeException e) {
                    reply = result(ResultCode.MRET_ERR_FAIL);
                }
                if (Boolean.getBoolean("standin.trace"))
                    System.out.println("[account server] " + request.replace('\n', ' ') + " -> " + reply);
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
        Accounts.User me = conn.user;
        switch (p.getHeader()) {
            case "getenckey": {
                // a user id, or the upid of a device (a file server refreshing its key)
                Accounts.User u = userOrDeviceOwner(arg(a, 0));
                if (u == null)
                    return result(ResultCode.MRET_ERR_INVALID_USER);
                String hexKey = TextUtil.toHexString(u.key.getBytes(StandardCharsets.UTF_8), 0, u.key.length());
                return result(ResultCode.MRET_SUCCESS).put("ENCKEY", TextUtil.cryptTextWithKey(hexKey, u.password, true))
                        .put("LASTPW", "").put("LASTPWVER", "").put("LASTPWDISPVER", -1);
            }
            case "getseed": {
                // "getseed\n" for this connection's login, "getseed\n<id>\t(userid|upid)" for a
                // login to a peer device, which the device checks with loginchk
                String seed = accounts.randomText(12);
                if (!arg(a, 0).isEmpty()) {
                    Accounts.User u = userOrDeviceOwner(arg(a, 0));
                    if (u == null)
                        return result(ResultCode.MRET_ERR_INVALID_USER);
                    u.seed = seed;
                } else {
                    conn.seed = seed;
                }
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0).put("STRV", seed);
            }
            case "login": {
                Accounts.User u = accounts.user(arg(a, 0));
                if (u == null)
                    return result(ResultCode.MRET_ERR_INVALID_USER);
                String password = TextUtil.cryptString(arg(a, 1), u.key, conn.seed, false);
                if (conn.seed.isEmpty() || !u.password.equals(password))
                    return result(ResultCode.MRET_ERR_INVALID_PASSWD);
                conn.seed = "";
                conn.user = u;
                String devid = option(a, v, "devid", "");
                if (!devid.isEmpty())
                    conn.device = accounts.findDevice(TextUtil.cryptTextWithKey(devid, u.key, false));
                return appStatus(u);
            }
            case "loginchk": {
                // a device checks a peer's login: the password encrypted with the user's key,
                // under the seed last given for that user (seed mode) or alone
                Accounts.User u = accounts.user(arg(a, 0));
                if (u == null)
                    return result(ResultCode.MRET_ERR_INVALID_USER);
                String credential = arg(a, 1);
                boolean ok = !u.seed.isEmpty()
                        && u.password.equals(TextUtil.cryptString(credential, u.key, u.seed, false));
                if (!ok)
                    ok = u.password.equals(TextUtil.cryptTextWithKey(credential, u.key, false));
                if (!ok)
                    return result(ResultCode.MRET_ERR_INVALID_PASSWD);
                return appStatus(u);
            }
            case "getupid": {
                // getupid\n<device id>\n<device name>\ndevtype\t<type>...
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                String deviceId = blank(arg(a, 0), arg(a, 1));
                if (deviceId.isEmpty())
                    return result(ResultCode.MRET_ERR_INVALID_DEVICE);
                Accounts.Device d = accounts.device(me.id, deviceId, option(a, v, "devtype", "phone"));
                d.name = blank(arg(a, 1), d.name);
                d.off = false;
                conn.device = d;
                return result(ResultCode.MRET_SUCCESS).put("UPID", d.upid).put("DISPNAME", me.name)
                        .put("AUTHKEY", TextUtil.cryptTextWithKey(d.secret, me.password, true));
            }
            case "setpush": {
                // setpush\n<enc(device id, key)>\n<type>\n<enc(registration id, key)>
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                Accounts.Device d = accounts.findDevice(TextUtil.cryptTextWithKey(arg(a, 0), me.key, false));
                if (d == null || !d.user.equals(me.id))
                    return result(ResultCode.MRET_ERR_INVALID_DEVICE);
                d.pushToken = TextUtil.cryptTextWithKey(arg(a, 2), me.key, false);
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0);
            }
            case "getbroker":
                return result(ResultCode.MRET_SUCCESS).put("IPADDR", brokerHost).put("PORT", brokerPort);
            case "chkalive":
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0);
            case "chkfreedata": {
                // chkfreedata\n<size>\n<user>\n<enc(password, key)>
                Accounts.User u = checkPassword(arg(a, 1), arg(a, 2));
                if (u == null)
                    return result(ResultCode.MRET_ERR_INVALID_PASSWD);
                long size = parseLong(arg(a, 0));
                JSONObject r = result(size > u.balance ? ResultCode.MRET_ERR_OUTOFDATA : ResultCode.MRET_SUCCESS);
                return r.put("BALANCE", String.valueOf(u.balance)).put("REVOLVBALANCE", "0");
            }
            case "openconn": {
                // openconn\n<peer address>\n<user>\n<enc(password, key)>\n<session id>
                Accounts.User u = checkPassword(arg(a, 1), arg(a, 2));
                if (u == null)
                    return result(ResultCode.MRET_ERR_INVALID_PASSWD);
                u.openCount++;
                return result(ResultCode.MRET_SUCCESS).put("INTV", u.openCount).put("STRV", arg(a, 0));
            }
            case "logdevoff": {
                // logdevoff\n<user>\n<enc(password, key)>\n<enc(device, key)>
                Accounts.User u = checkPassword(arg(a, 0), arg(a, 1));
                if (u == null)
                    return result(ResultCode.MRET_ERR_INVALID_PASSWD);
                Accounts.Device d = accounts.findDevice(TextUtil.cryptTextWithKey(arg(a, 2), u.key, false));
                if (d == null && conn.device != null)
                    d = conn.device;
                if (d == null || !d.user.equals(u.id))
                    return result(ResultCode.MRET_ERR_INVALID_DEVICE);
                d.off = true;
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0);
            }
            case "getdevlist": {
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                String owner = arg(a, 0).isEmpty() ? me.id : arg(a, 0);
                if (accounts.user(owner) == null)
                    return result(ResultCode.MRET_ERR_INVALID_USER);
                JSONArray list = new JSONArray();
                for (Accounts.Device d : accounts.devicesOf(owner))
                    list.put(new JSONObject().put("DEVNAME", d.name).put("DISPNAME", d.name).put("DEVTYPE", d.type)
                            .put("DEVID", d.deviceId).put("DESC", d.description).put("UPID", d.upid)
                            .put("MESSENGER", "y").put("PUSHSUPPORT", d.pushToken.isEmpty() ? "n" : "y")
                            .put("OFF", d.off ? "y" : "n").put("MCONNECTABLE", "y").put("VERCODE", 13)
                            .put("PROTOVERCODE", 3));
                return result(ResultCode.MRET_SUCCESS).put("LIST", list);
            }
            case "moddevinfo": {
                Accounts.Device d = accounts.deviceByUpid(v.isEmpty() ? "" : v.get(0));
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                if (d == null || !d.user.equals(me.id))
                    return result(ResultCode.MRET_ERR_INVALID_DEVICE);
                d.name = blank(arg(a, 1), d.name);
                d.description = blank(arg(a, 2), d.description);
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0);
            }
            case "getcrossenckey": {
                // getcrossenckey\n<my id>\n(id|upid)\t<device>: a session key for this user and
                // the device. ENCKEY (for the user's key) opens to the cross key that the client
                // hands the device in setcrossenckey; the device opens that with its owner's
                // password to the session key (as the app's own file server does, see
                // conn/TransferWorker), which PEERENCKEY gives the client. LASTPWDISPVER is the
                // key index.
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                String target = v.size() > 1 ? v.get(1) : "";
                Accounts.Device d = accounts.findDevice(target);
                if (d == null && !accounts.devicesOf(target).isEmpty())
                    d = accounts.devicesOf(target).get(0);
                if (d == null)
                    return result(ResultCode.MRET_ERR_INVALID_DEVICE);
                Accounts.User owner = accounts.user(d.user);
                if (owner == null)
                    return result(ResultCode.MRET_ERR_INVALID_DEVICE);
                String sessionKey = accounts.randomText(16);
                String hexSession = TextUtil.toHexString(sessionKey.getBytes(StandardCharsets.UTF_8), 0, sessionKey.length());
                String crossKey = TextUtil.cryptTextWithKey(hexSession, owner.password, true);
                String hexCross = TextUtil.toHexString(crossKey.getBytes(StandardCharsets.UTF_8), 0, crossKey.length());
                return result(ResultCode.MRET_SUCCESS).put("ENCKEY", TextUtil.cryptTextWithKey(hexCross, me.key, true))
                        .put("PEERENCKEY", sessionKey).put("LASTPW", "").put("LASTPWVER", "").put("LASTPWDISPVER", 0);
            }
            case "pushmsg": {
                // pushmsg\n<enc(prefix, key)>[\noption\t..][\ncollapsekey\tK](\n(upid|devid)\t<enc(id, key)>)*
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                if (!TextUtil.cryptTextWithKey(arg(a, 0), me.key, false).endsWith(":"))
                    return result(ResultCode.MRET_ERR_INVALID_PARM);
                JSONArray list = new JSONArray();
                for (int i = 1; i < a.size(); i++) {
                    if (!"upid".equals(a.get(i)) && !"devid".equals(a.get(i)))
                        continue;
                    Accounts.Device d = accounts.findDevice(TextUtil.cryptTextWithKey(v.get(i), me.key, false));
                    if (d == null) {
                        list.put(ResultCode.MRET_ERR_INVALID_DEVICE.getCode());
                    } else {
                        // no push service here: a device is reached when it has a push id or is
                        // registered at the broker
                        list.put(d.pushToken.isEmpty() && !broker.isRegistered(d.upid)
                                ? ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() : ResultCode.MRET_SUCCESS.getCode());
                    }
                }
                return result(ResultCode.MRET_SUCCESS).put("LIST", list);
            }
            case "relaymsg": {
                // relaymsg\n(upid|devid)\t<enc(id, key)>\n<enc(message, key)>
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                Accounts.Device d = accounts.findDevice(TextUtil.cryptTextWithKey(v.isEmpty() ? "" : v.get(0), me.key, false));
                if (d == null)
                    return result(ResultCode.MRET_ERR_INVALID_DEVICE);
                Accounts.Message m = accounts.addMessage(me.id, d.upid,
                        TextUtil.cryptTextWithKey(arg(a, 1), me.key, false));
                return result(ResultCode.MRET_SUCCESS).put("INTV", (int) m.id);
            }
            case "getmsglist": {
                // getmsglist\n(upid|devid)\t<enc(id, key)>
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                Accounts.Device d = accounts.findDevice(TextUtil.cryptTextWithKey(v.isEmpty() ? "" : v.get(0), me.key, false));
                if (d == null || !d.user.equals(me.id))
                    return result(ResultCode.MRET_ERR_INVALID_DEVICE);
                JSONArray list = new JSONArray();
                for (Accounts.Message m : accounts.messagesFor(d.upid))
                    list.put(m.id);
                return result(ResultCode.MRET_SUCCESS).put("LIST", list);
            }
            case "getmsg": {
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                Accounts.Message m = accounts.message(parseLong(arg(a, 0)));
                Accounts.Device d = m == null ? null : accounts.deviceByUpid(m.recipient);
                if (m == null || d == null || !d.user.equals(me.id))
                    return result(ResultCode.MRET_ERR_NO_EXIST);
                Accounts.User sender = accounts.user(m.sender);
                return result(ResultCode.MRET_SUCCESS).put("MSGID", String.valueOf(m.id)).put("MSG", TextUtil.cryptTextWithKey(m.text, me.key, true))
                        .put("SENDERID", m.sender).put("SENDERDISPNM", sender == null ? m.sender : sender.name)
                        .put("REGTIME", TextUtil.formatCalendar(calendar(m.time)));
            }
            case "chkuser":
                // the app asks before sharing with a user: success when the account exists
                return result(accounts.user(arg(a, 0)) != null ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_INVALID_USER)
                        .put("INTV", 0);
            case "adduser": {
                // adduser\n<user>\n<enc(password, app key)>\n<full name>\n<e-mail> (AddUserCommand)
                String password = TextUtil.cryptTextWithKey(arg(a, 1), MediaUtils.getKeyString(), false);
                if (arg(a, 0).isEmpty() || password.isEmpty())
                    return result(ResultCode.MRET_ERR_INVALID_PARM);
                if (!accounts.addUser(arg(a, 0), password, blank(arg(a, 2), arg(a, 0)), arg(a, 3)))
                    return result(ResultCode.MRET_ERR_DUPLICATE_ID);
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0);
            }
            case "moduser": {
                // moduser\n<user>\n<display name>\n<e-mail> (what the account screen sends)
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                if (!arg(a, 0).isEmpty() && !arg(a, 0).equals(me.id))
                    return result(ResultCode.MRET_ERR_PERMISSION);
                me.name = blank(arg(a, 1), me.name);
                me.group = blank(arg(a, 2), me.group);
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0);
            }
            case "modpasswd": {
                // modpasswd\n<enc(new password, key)>
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                String password = TextUtil.cryptTextWithKey(arg(a, 0), me.key, false);
                if (password.isEmpty())
                    return result(ResultCode.MRET_ERR_INVALID_PARM);
                me.password = password;
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0);
            }
            case "deluser": {
                // deluser\n<enc(password, key)>: removes the logged-in account and its devices
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                if (!me.password.equals(TextUtil.cryptTextWithKey(arg(a, 0), me.key, false)))
                    return result(ResultCode.MRET_ERR_INVALID_PASSWD);
                accounts.removeUser(me.id);
                conn.user = null;
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0);
            }
            case "putuserpic": {
                // putuserpic\n<user>\n<file name>\n<size>, then the picture's bytes (PutUserPicTask);
                // no file resets the picture. STRV is the picture's time, stamped on the app's copy.
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                byte[] picture = new byte[(int) parseLong(arg(a, 2))];
                try {
                    conn.in.readFully(picture);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                me.picture = picture.length == 0 ? null : picture;
                me.pictureTime = TextUtil.formatCalendar(calendar(System.currentTimeMillis()));
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0).put("STRV", me.pictureTime);
            }
            case "reqpw": {
                // reqpw\n<user>\n<e-mail>: asks for a password reset mail; the e-mail must match
                Accounts.User u = accounts.user(arg(a, 0));
                if (u == null)
                    return result(ResultCode.MRET_ERR_INVALID_ID);
                if (!arg(a, 1).isEmpty() && !arg(a, 1).equalsIgnoreCase(u.group))
                    return result(ResultCode.MRET_ERR_INVALID_EMAILADDR);
                accounts.addMessage("", u.id, "reqpw");
                return result(ResultCode.MRET_SUCCESS).put("INTV", 0);
            }
            case "sendmail": {
                // sendmail\n<enc(recipient, key)>\t<language>\n<type>\t<enc(body, key)>
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                String recipient = TextUtil.cryptTextWithKey(arg(a, 0), me.key, false);
                if (recipient.isEmpty())
                    return result(ResultCode.MRET_ERR_INVALID_PARM);
                String body = TextUtil.cryptTextWithKey(v.size() > 1 ? v.get(1) : "", me.key, false);
                Accounts.Message m = accounts.addMessage(me.id, recipient, arg(a, 1) + ":" + body);
                return result(ResultCode.MRET_SUCCESS).put("INTV", (int) m.id);
            }
            case "addfriend":
            case "rmfriend": {
                // addfriend\n<user>\n<device>(\n<user to share with>)*, rmfriend\n<device>\n<id>(\n<user>)*:
                // the logged-in user shares its devices with the users named, or stops sharing
                if (me == null)
                    return result(ResultCode.MRET_ERR_NOT_LOGIN);
                if ("addfriend".equals(p.getHeader()) && !arg(a, 0).isEmpty() && !arg(a, 0).equals(me.id))
                    return result(ResultCode.MRET_ERR_PERMISSION);
                int changed = 0;
                for (int i = 2; i < a.size(); i++) {
                    if (a.get(i).isEmpty() || accounts.user(a.get(i)) == null)
                        continue;
                    if ("addfriend".equals(p.getHeader()) ? me.sharedWith.add(a.get(i)) : me.sharedWith.remove(a.get(i)))
                        changed++;
                }
                return result(ResultCode.MRET_SUCCESS).put("INTV", changed);
            }
            case "lsshfriend": {
                // lsshfriend\n<user>: the users who share their devices with this one
                String id = arg(a, 0).isEmpty() && me != null ? me.id : arg(a, 0);
                JSONArray list = new JSONArray();
                for (Accounts.User u : accounts.sharingWith(id))
                    list.put(userJson(u));
                return result(ResultCode.MRET_SUCCESS).put("TOTALCNT", list.length()).put("START", 0)
                        .put("LENGTH", list.length()).put("LIST", list);
            }
            case "getuserinfo": {
                JSONArray list = new JSONArray();
                for (String id : a) {
                    Accounts.User u = accounts.user(id);
                    if (u != null)
                        list.put(userJson(u));
                }
                return result(ResultCode.MRET_SUCCESS).put("TOTALCNT", list.length()).put("START", 0)
                        .put("LENGTH", list.length()).put("LIST", list);
            }
            case "searchuser": {
                // searchuser\n(name|id|\t)\n<keyword>[\n<offset>[\n<limit>]]
                boolean byName = "name".equals(arg(a, 0));
                List<Accounts.User> found = accounts.searchUsers(byName, arg(a, 1));
                int start = (int) Math.max(0, parseLong(arg(a, 2)));
                int limit = arg(a, 3).isEmpty() ? found.size() : (int) parseLong(arg(a, 3));
                JSONArray list = new JSONArray();
                for (int i = start; i < found.size() && list.length() < limit; i++)
                    list.put(userJson(found.get(i)));
                return result(ResultCode.MRET_SUCCESS).put("TOTALCNT", found.size()).put("START", start)
                        .put("LENGTH", list.length()).put("LIST", list);
            }
            default:
                return result(ResultCode.MRET_ERR_NOT_SUPPORT);
        }
    }

    private JSONObject appStatus(Accounts.User u) throws JSONException {
        int messages = 0;
        for (Accounts.Device d : accounts.devicesOf(u.id))
            messages += accounts.messagesFor(d.upid).size();
        return result(ResultCode.MRET_SUCCESS).put("DISPNAME", u.name).put("LOCKCHKTIMEINSEC", -1)
                .put("DEVMSGCNT", messages).put("PROTOVER", 3).put("URGENTMSGID", urgentMsgId)
                .put("URGENTMSGURL", urgentMsgUrl);
    }

    private Accounts.User userOrDeviceOwner(String id) {
        Accounts.User u = accounts.user(id);
        if (u == null) {
            Accounts.Device d = accounts.deviceByUpid(id);
            if (d != null)
                u = accounts.user(d.user);
        }
        return u;
    }

    /** The user when the text is the user's password encrypted with the user's key. */
    private Accounts.User checkPassword(String user, String encrypted) {
        Accounts.User u = accounts.user(user);
        if (u == null || !u.password.equals(TextUtil.cryptTextWithKey(encrypted, u.key, false)))
            return null;
        return u;
    }

    private static java.util.Calendar calendar(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject userJson(Accounts.User u) throws JSONException {
        return new JSONObject().put("USERID", u.id).put("USERNAME", u.name).put("EMAILADDR", u.group)
                .put("PERMISSION", "");
    }

    private static JSONObject result(ResultCode code) throws JSONException {
        return new JSONObject().put("RESCODE", code.getCode()).put("RESULT", code == ResultCode.MRET_SUCCESS
                ? "success" : code.name());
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

/*
 * State of the account server stand-in (see AccountServer): the accounts that were registered,
 * the devices that logged in for each user, and the messages sent between them. The broker
 * stand-in checks a device's registration proof against the secret kept here.
 */
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Accounts {

    public static class User {
        public final String id;
        public String password;
        public String name;
        public String group;
        /** The user's key, handed out encrypted by getenckey; login encrypts the password with it. */
        public final String key;
        /** Free data left for relayed transfers, in bytes (chkfreedata). */
        public long balance = 10L * 1024 * 1024 * 1024;
        /** The seed last given out for this user by getseed, for logins to a peer (loginchk). */
        public String seed = "";
        /** Connections opened to the user's devices (openconn). */
        public int openCount;
        /** The users this user shares its devices with (addfriend, rmfriend). */
        public final java.util.Set<String> sharedWith = new java.util.LinkedHashSet<>();
        /** The profile picture the user put (putuserpic) and its time; none when null. */
        public byte[] picture;
        public String pictureTime = "";

        User(String id, String password, String name, String group, String key) {
            this.id = id;
            this.password = password;
            this.name = name;
            this.group = group;
            this.key = key;
        }
    }

    public static class Device {
        public final String upid;
        public final String user;
        public final String deviceId;
        public String name;
        public String description = "";
        public String type;
        public final String secret;
        public String pushToken = "";
        public boolean off;

        Device(String upid, String user, String deviceId, String type, String secret) {
            this.upid = upid;
            this.user = user;
            this.deviceId = deviceId;
            this.name = deviceId;
            this.type = type;
            this.secret = secret;
        }
    }

    public static class Message {
        public final long id;
        public final String sender;
        /** The upid or device id the message was relayed to. */
        public final String recipient;
        public final String text;
        public final long time;

        Message(long id, String sender, String recipient, String text) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
            this.time = System.currentTimeMillis();
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private int nextDevice = 1;

    /** Registers an account; false when the id is taken. */
    public synchronized boolean addUser(String id, String password, String name, String group) {
        if (id.isEmpty() || users.containsKey(id))
            return false;
        users.put(id, new User(id, password, name, group, randomText(16)));
        return true;
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    public synchronized boolean removeUser(String id) {
        if (users.remove(id) == null)
            return false;
        devices.values().removeIf(d -> d.user.equals(id));
        return true;
    }

    /** The users who share their devices with this one (lsshfriend). */
    public synchronized List<User> sharingWith(String id) {
        List<User> list = new ArrayList<>();
        for (User u : users.values())
            if (u.sharedWith.contains(id))
                list.add(u);
        return list;
    }

    public synchronized List<User> searchUsers(boolean byName, String keyword) {
        List<User> found = new ArrayList<>();
        String k = keyword.toLowerCase();
        for (User u : users.values())
            if ((byName ? u.name : u.id).toLowerCase().contains(k))
                found.add(u);
        return found;
    }

    /** The device a user logs in from, made on its first getupid. */
    public synchronized Device device(String user, String deviceId, String type) {
        for (Device d : devices.values())
            if (d.user.equals(user) && d.deviceId.equals(deviceId))
                return d;
        String upid = user + "." + nextDevice++;
        Device d = new Device(upid, user, deviceId, type, randomText(16));
        devices.put(upid, d);
        return d;
    }

    public synchronized Device deviceByUpid(String upid) {
        return devices.get(upid);
    }

    /** A device by its upid, or else by the device id it logged in with. */
    public synchronized Device findDevice(String id) {
        Device d = devices.get(id);
        if (d != null)
            return d;
        for (Device x : devices.values())
            if (x.deviceId.equals(id))
                return x;
        return null;
    }

    public synchronized List<Device> devicesOf(String user) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values())
            if (d.user.equals(user))
                list.add(d);
        return list;
    }

    /** The secret a device proves itself with at the broker, or null for an unknown device. */
    public synchronized String deviceSecret(String upid) {
        Device d = devices.get(upid);
        return d == null ? null : d.secret;
    }

    public synchronized Message addMessage(String sender, String recipient, String text) {
        Message m = new Message(messages.size() + 1, sender, recipient, text);
        messages.add(m);
        return m;
    }

    public synchronized List<Message> messagesFor(String recipient) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages)
            if (m.recipient.equals(recipient))
                list.add(m);
        return list;
    }

    public synchronized Message message(long id) {
        return id >= 1 && id <= messages.size() ? messages.get((int) id - 1) : null;
    }

    String randomText(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}

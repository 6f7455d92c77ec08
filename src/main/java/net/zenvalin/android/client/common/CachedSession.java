package net.zenvalin.android.client.common;

import java.io.Serializable;

/**
 * The keys of a session with a peer device or server, kept in DeviceInfoCache: two texts and a
 * number, set together. Each caller names the three by what it stores in them, so every value has
 * several getters:
 * <ul>
 * <li>first text: the key or address (session key, encrypted password, device key, nick key, ...)</li>
 * <li>second text: the key id or name (server key, salt, device token, session id, ...)</li>
 * <li>number: the index, port or level (ttl, key index, device hash, session time, ...)</li>
 * </ul>
 * It is saved in a Bundle as "KEYPAIR", so it is Serializable.
 */
public class CachedSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String first;
    private final String second;
    private final int number;

    public CachedSession(String first, String second, int number) {
        this.first = (first != null) ? first : "";
        this.second = (second != null) ? second : "";
        this.number = number;
    }

    // ---- the first text

    public String getHost() { return first; }

    public String getAddress() { return first; }

    public String getPassword() { return first; }

    public String getDeviceKey() { return first; }

    public String getNickKey() { return first; }

    public String getConnId() { return first; }

    public String getToken() { return first; }

    public String getAuthId() { return first; }

    // ---- the second text

    public String getKey() { return second; }

    public String getKeyId() { return second; }

    public String getMediaName() { return second; }

    public String getDeviceToken() { return second; }

    public String getUserName() { return second; }

    public String getDeviceName() { return second; }

    public String getConnKey() { return second; }

    public String getProviderKey() { return second; }

    public String getSessionKey() { return second; }

    // ---- the number

    public int getPort() { return number; }

    public int getTtl() { return number; }

    public int getStatus() { return number; }

    public int getKeyIndex() { return number; }

    public int getPriority() { return number; }

    public int getDeviceHash() { return number; }

    public int getUserIndex() { return number; }

    public int getExpirationDays() { return number; }

    public int getAuthKey() { return number; }

    public int getMode() { return number; }
}

package net.zenvalin.android.client.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of the session keys (CachedSession) of peer devices and servers, keyed by
 * user, device or host name. Callers use several names for the same lookup.
 */
public class DeviceInfoCache {

    private static final DeviceInfoCache instance = new DeviceInfoCache();

    public static DeviceInfoCache getInstance() {
        return instance;
    }

    private final Map<String, CachedSession> sessions = new HashMap<String, CachedSession>();

    private DeviceInfoCache() {
    }

    /** The session cached under key, or null (also for a null key). */
    public CachedSession get(String key) {
        if (key == null) {
            return null;
        }
        synchronized (sessions) {
            return sessions.get(key);
        }
    }

    public CachedSession find(String key) { return get(key); }

    public CachedSession lookup(String key) { return get(key); }

    public CachedSession load(String key) { return get(key); }

    public CachedSession getCachedSession(String key) { return get(key); }

    public CachedSession getSession(String key) { return get(key); }

    public CachedSession getDevice(String key) { return get(key); }

    /** Caches the session under key; a null session removes the entry, a null key is ignored. */
    public void put(String key, CachedSession session) {
        if (key == null) {
            return;
        }
        synchronized (sessions) {
            if (session == null) {
                sessions.remove(key);
            } else {
                sessions.put(key, session);
            }
        }
    }

    public void putCachedSession(String key, CachedSession session) { put(key, session); }

    public void remove(String key) {
        if (key == null) {
            return;
        }
        synchronized (sessions) {
            sessions.remove(key);
        }
    }

    public void invalidate(String key) { remove(key); }

    public void clear() {
        synchronized (sessions) {
            sessions.clear();
        }
    }
}

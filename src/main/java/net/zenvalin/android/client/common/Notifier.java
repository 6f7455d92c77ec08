package net.zenvalin.android.client.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State of the background account session that the service keeps for the push and file-server
 * connection: the account, its keys, the sync and event positions, the mapped port and the file
 * server's own record. It is persisted in the "NOTIFIER" preferences by save/commit and read back
 * by start.
 */
public class Notifier
{
    /** Password versions handed to the client info command. */
    public static class PwInfo
    {
        private final long version;
        private final long dispVersion;

        PwInfo(long version, long dispVersion)
        {
            this.version = version;
            this.dispVersion = dispVersion;
        }

        public long getVersion() { return version; }

        public long getDispVersion() { return dispVersion; }
    }

    private static final String PREFS_NAME = "NOTIFIER";

    private final AppPrefs prefs;

    // account
    private String userId = "";
    private String password = "";
    private String sessionId = "";
    private String deviceKey = "";
    private int accountStatus = 0;
    private long maxSize = 0L;
    private long passwordVersion = 0L;
    private long passwordDisplayVersion = 0L;
    private int notificationPeriod = 0;
    private long clientVersion = -1L;

    // sync and event positions
    private long lastSyncTime = -1L;
    private long syncPoint = -1L;
    private long syncIndex = -1L;
    private long lastEventId = -1L;

    // session values, not persisted
    private String accessKey = "";
    private String token = "";
    private String secret = "";
    private String userToken = "";
    private int sessionFlags = 0;

    // port mapping: the local server port and the external port mapped for it
    private int localPort = 0;
    private int port = 0;

    // the file server's record
    private String name = "";
    private String address = "";
    private int type = -1;
    private long timestamp = -1L;
    private String owner = "";
    private int count = 0;
    private int state = 0;
    private long time = 0L;

    public Notifier(AppPrefs prefs)
    {
        this.prefs = prefs;
    }

    private SharedPreferences getPrefs()
    {
        Context context = (prefs != null) ? prefs.context : null;
        return (context != null) ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    /** Reads the persisted state. Without a context nothing changes. */
    public synchronized void start()
    {
        SharedPreferences sp = getPrefs();
        if (sp == null)
        {
            return;
        }
        userId = sp.getString("USERID", userId);
        password = sp.getString("PASSWORD", password);
        deviceKey = sp.getString("DEVICEKEY", deviceKey);
        accountStatus = sp.getInt("ACCOUNTSTATUS", accountStatus);
        maxSize = sp.getLong("MAXSIZE", maxSize);
        passwordVersion = sp.getLong("PWVERSION", passwordVersion);
        passwordDisplayVersion = sp.getLong("PWDISPVERSION", passwordDisplayVersion);
        notificationPeriod = sp.getInt("NOTIPERIOD", notificationPeriod);
        clientVersion = sp.getLong("CLIENTVERSION", clientVersion);
        lastSyncTime = sp.getLong("LASTSYNCTIME", lastSyncTime);
        syncPoint = sp.getLong("SYNCPOINT", syncPoint);
        syncIndex = sp.getLong("SYNCINDEX", syncIndex);
        lastEventId = sp.getLong("LASTEVENTID", lastEventId);
        name = sp.getString("NAME", name);
        address = sp.getString("ADDRESS", address);
        type = sp.getInt("TYPE", type);
        timestamp = sp.getLong("TIMESTAMP", timestamp);
        owner = sp.getString("OWNER", owner);
        count = sp.getInt("COUNT", count);
        state = sp.getInt("STATE", state);
        time = sp.getLong("TIME", time);
        port = sp.getInt("PORT", port);
    }

    /** Writes the persisted state. Returns false without a context or when the write fails. */
    public synchronized boolean save()
    {
        SharedPreferences sp = getPrefs();
        if (sp == null)
        {
            return false;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("USERID", userId);
        editor.putString("PASSWORD", password);
        editor.putString("DEVICEKEY", deviceKey);
        editor.putInt("ACCOUNTSTATUS", accountStatus);
        editor.putLong("MAXSIZE", maxSize);
        editor.putLong("PWVERSION", passwordVersion);
        editor.putLong("PWDISPVERSION", passwordDisplayVersion);
        editor.putInt("NOTIPERIOD", notificationPeriod);
        editor.putLong("CLIENTVERSION", clientVersion);
        editor.putLong("LASTSYNCTIME", lastSyncTime);
        editor.putLong("SYNCPOINT", syncPoint);
        editor.putLong("SYNCINDEX", syncIndex);
        editor.putLong("LASTEVENTID", lastEventId);
        editor.putString("NAME", name);
        editor.putString("ADDRESS", address);
        editor.putInt("TYPE", type);
        editor.putLong("TIMESTAMP", timestamp);
        editor.putString("OWNER", owner);
        editor.putInt("COUNT", count);
        editor.putInt("STATE", state);
        editor.putLong("TIME", time);
        editor.putInt("PORT", port);
        return editor.commit();
    }

    public boolean commit()
    {
        return save();
    }

    /** Drops the values of the current session (keys and tokens). */
    public synchronized void clearSession()
    {
        accessKey = "";
        token = "";
        secret = "";
        userToken = "";
        sessionFlags = 0;
    }

    /** Drops everything, the persisted state included. */
    public synchronized void reset()
    {
        clearSession();
        userId = "";
        password = "";
        sessionId = "";
        deviceKey = "";
        accountStatus = 0;
        maxSize = 0L;
        passwordVersion = 0L;
        passwordDisplayVersion = 0L;
        notificationPeriod = 0;
        clientVersion = -1L;
        lastSyncTime = -1L;
        syncPoint = -1L;
        syncIndex = -1L;
        lastEventId = -1L;
        name = "";
        address = "";
        type = -1;
        timestamp = -1L;
        owner = "";
        count = 0;
        state = 0;
        time = 0L;
        port = 0;
        save();
    }

    /** The user's own password, the key that opens the password key of the login. */
    public synchronized void updatePassword(String password)
    {
        this.sessionId = (password != null) ? password : "";
    }

    public synchronized String getSessionId() { return sessionId; }

    public synchronized String getUserId() { return userId; }

    public synchronized void setUserId(String userId) { this.userId = (userId != null) ? userId : ""; }

    /** The account the session belongs to. */
    public synchronized String getAccountName() { return userId; }

    /** The device named in the push registration (setpush) and the log-off (logdevoff): its device ID. */
    public String getServerUrl() { return getDeviceId(); }

    public synchronized String getPassword() { return password; }

    public synchronized void setPassword(String password) { this.password = (password != null) ? password : ""; }

    public synchronized String getDeviceKey() { return deviceKey; }

    public synchronized void setDeviceKey(String deviceKey) { this.deviceKey = (deviceKey != null) ? deviceKey : ""; }

    public String getDeviceId()
    {
        return AppPrefs.getDeviceId((prefs != null) ? prefs.context : null, getUserId());
    }

    /** The ID this device is known by to others (its device ID). */
    public String getNotifierId()
    {
        return getDeviceId();
    }

    public String getRegistrationId()
    {
        return (prefs != null) ? prefs.getRegistrationId() : "";
    }

    public synchronized void setAccessKey(String accessKey) { this.accessKey = (accessKey != null) ? accessKey : ""; }

    public synchronized void setTokenAndSecret(String token, String secret)
    {
        this.token = (token != null) ? token : "";
        this.secret = (secret != null) ? secret : "";
    }

    public synchronized void setUserTokenAndFlags(String userToken, int sessionFlags)
    {
        this.userToken = (userToken != null) ? userToken : "";
        this.sessionFlags = sessionFlags;
    }

    public synchronized void setAccountStatus(int accountStatus) { this.accountStatus = accountStatus; }

    public synchronized void setMaxSize(long maxSize) { this.maxSize = maxSize; }

    public synchronized void setPasswordVersion(long version) { this.passwordVersion = version; }

    public synchronized void setPasswordDisplayVersion(long version) { this.passwordDisplayVersion = version; }

    public synchronized PwInfo getPwInfo() { return new PwInfo(passwordVersion, passwordDisplayVersion); }

    public synchronized void setNotificationPeriod(int period) { this.notificationPeriod = period; }

    public synchronized void setClientVersion(long version) { this.clientVersion = version; }

    public synchronized long getLastSyncTime() { return lastSyncTime; }

    public synchronized void setSyncPoint(long syncPoint) { this.syncPoint = syncPoint; }

    public synchronized void setSyncIndex(long syncIndex) { this.syncIndex = syncIndex; }

    public synchronized long getLastEventId() { return lastEventId; }

    public synchronized void setLastEventId(long lastEventId) { this.lastEventId = lastEventId; }

    /** The local port of the file server, the one to map. */
    public synchronized int currentId() { return localPort; }

    public synchronized void setLocalPort(int localPort) { this.localPort = localPort; }

    /** The external port mapped for the file server, 0 when none is mapped. */
    public synchronized int pendingCount() { return port; }

    public synchronized void setPort(int port) { this.port = port; }

    public synchronized void setName(String name) { this.name = (name != null) ? name : ""; }

    public synchronized void setAddress(String address) { this.address = (address != null) ? address : ""; }

    public synchronized void setType(int type) { this.type = type; }

    public synchronized void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    /** The app that runs the file server. */
    public synchronized String getOwner() { return owner; }

    public synchronized void setCount(int count) { this.count = count; }

    public synchronized void setState(int state) { this.state = state; }

    public synchronized void setTime(long time) { this.time = time; }
}

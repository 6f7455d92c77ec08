/*
 * Holds one peer's transfer channel together with its login details, negotiated media formats and
 * last activity time, and keeps the device awake while the channel exists. The constructor takes
 * the wake and Wi-Fi locks and, when the context is SFLFileSvrService, asks it to go foreground.
 * touch() and isExpired() take the locks again, and close() undoes all three and removes the peer
 * from ConnectionManager. setUserName decides whether the peer uses this device's own account,
 * which selects the idle limit in isExpired and is recorded by setActive(true). Active and blocked
 * share one state field, so setting either one clears the other.
 */
package net.zenvalin.android.conn;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import app.net.util.NetUtil;
import net.zenvalin.android.client.common.StoredEntry;
import net.zenvalin.android.clnt.service.SFLFileSvrService;
import net.zenvalin.http.FileTransferChannel;

public class NetworkSession {

    private FileTransferChannel connection = null;
    /**
     * True when the peer's user name equals the app notifier's account name; only setUserName sets
     * it.
     */
    private boolean sameAccount = false;
    /**
     * 1 means active, -1 blocked and 0 neither; setActive and setBlocked write it.
     */
    private short state = 0;
    private String userName = "";
    private String token = "";
    private String host = "";
    private String realm = "";
    private String secret = "";
    private String deviceName = "";
    /**
     * Time of the last touch(), read from NetUtil.currentMillis(); isExpired measures idle time
     * from it, and it stays 0 until the first touch.
     */
    private long lastActive = 0L;
    private int retryCount = 0;
    private int maxRetries = 0;
    private String videoCodec = "";
    private String audioCodec = "";
    private String container = "";
    private int protocolVersion = 0;
    private int waitId = 0;

    /**
     * Each lock is created once, on first use, and then kept; later calls acquire it again only if
     * it is not held.
     */
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;
    private Context context = null;
    private TouchListener listener = null;

    public NetworkSession(Context ctx, FileTransferChannel conn, TouchListener l)
    {
        this.context = ctx;
        this.listener = l;
        this.connection = conn;
        // The locks and the foreground request are taken only when a channel is given.
        if (this.connection != null) {
            acquireLocks(ctx);
            if (ctx != null) {
                if (ctx instanceof SFLFileSvrService) {
                    ((SFLFileSvrService) ctx).acquireForeground();
                }
            }
        }
    }

    public FileTransferChannel getConnection()
    {
        return this.connection;
    }

    /**
     * True while the channel exists but its link is not up yet.
     */
    boolean needsConnect()
    {
        FileTransferChannel conn = this.connection;
        return (conn != null && !conn.isConnected());
    }

    /**
     * Brings the channel's link up, waiting at most timeout ms; lower-priority links must stay up
     * delay ms before they are taken.
     */
    boolean connect(int timeout, int delay)
    {
        FileTransferChannel conn = this.connection;
        // The single delay value fills both of the channel's delay arguments, and success means
        // the call returned MRET_SUCCESS.
        return (conn != null && app.archive.ResultCode.MRET_SUCCESS == conn.connect(timeout, delay, delay));
    }

    void setVideoCodec(String codec)
    {
        if (codec != null) {
            this.videoCodec = codec;
        }
    }

    public String getVideoCodec()
    {
        return this.videoCodec;
    }

    void setAudioCodec(String codec)
    {
        if (codec != null) {
            this.audioCodec = codec;
        }
    }

    public String getAudioCodec()
    {
        return this.audioCodec;
    }

    void setContainer(String c)
    {
        if (c != null) {
            this.container = c;
        }
    }

    public String getContainer()
    {
        return this.container;
    }

    void setProtocolVersion(int version)
    {
        this.protocolVersion = version;
    }

    public int getProtocolVersion()
    {
        return this.protocolVersion;
    }

    /**
     * Wait id of the share the peer logged in for; 0 for an ordinary login.
     */
    void setWaitId(int id)
    {
        this.waitId = id;
    }

    public int getWaitId()
    {
        return this.waitId;
    }

    public String getSecret()
    {
        return this.secret;
    }

    void setMaxRetries(int numRetries)
    {
        this.maxRetries = numRetries;
    }

    protected void acquireLocks(Context ctx)
    {
        acquireWakeLock(ctx);
        acquireWifiLock(ctx);
    }

    void setUserName(String n)
    {
        if (n != null) {
            // The comparison here fixes sameAccount for isExpired and setActive, so set the name
            // before relying on either. A null name leaves both the name and the flag unchanged.
            this.sameAccount = net.zenvalin.android.client.common.AppPrefs.getInstance().getNotifier().getAccountName().equals(n);
            this.userName = n;
        }
    }

    /**
     * Only the change to active records anything. It sends ConnectionManager a StoredEntry stamped
     * with wall-clock time that carries the current user name, device name and same-account flag,
     * so call setUserName and setDeviceName first. Passing false also clears a blocked state.
     */
    void setActive(boolean bActive)
    {
        this.state = (short) (bActive ? 1 : 0);
        if (this.state > 0) {
            StoredEntry entry = new StoredEntry();
            entry.timestamp = System.currentTimeMillis();
            entry.name = this.userName;
            entry.description = this.deviceName;
            entry.selected = this.sameAccount;
            ConnectionManager.getInstance().addConnection(entry);
        }
    }

    /**
     * Takes the locks again as a side effect, then compares idle time with the limit for this kind
     * of peer. Example: lastActive 10000 and now 50000 give 40000 ms idle. With sameSee 60000 a
     * same-account peer is not expired; with otherSee 30000 any other peer is.
     */
    public boolean isExpired(long sameSee, long otherSee)
    {
        if (this.context != null) {
            try {
                acquireLocks(this.context);
            } catch(Exception exc) {}
        }
        boolean rc = (sameAccount ? sameSee : otherSee) < NetUtil.unsignedDiff(this.lastActive, NetUtil.currentMillis());
        return rc;
    }

    public String getUserName()
    {
        return this.userName;
    }

    public void setRetryCount(int numRetries)
    {
        this.retryCount = numRetries;
    }

    protected void acquireWifiLock(Context ctx)
    {
        if (ctx != null) {
            try {
                if (wifiLock != null) {
                    if (!wifiLock.isHeld()) {
                        wifiLock.acquire();
                    }
                } else {
                    WifiManager wMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    if (wMgr != null) {
                        // WIFI_MODE_FULL_HIGH_PERF exists only from API level 12, so older systems
                        // use WIFI_MODE_FULL.
                        if (Build.VERSION.SDK_INT < 12) {
                            wifiLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "SFLWifiLock");
                        } else {
                            wifiLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PTPConncetionWifiLock2");
                        }
                        if (wifiLock != null) {
                            // Without reference counting, the repeated acquire() calls from
                            // touch() and isExpired() are all undone by a single release() in
                            // releaseWifiLock().
                            wifiLock.setReferenceCounted(false);
                            wifiLock.acquire();
                        }
                    }
                }
            } catch(Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    void setToken(String t)
    {
        if (t != null) {
            this.token = t;
        }
    }

    /**
     * Passing false also clears an active state, because both share the state field.
     */
    void setBlocked(boolean blocked)
    {
        this.state = (short) (blocked ? -1 : 0);
    }

    public String getToken()
    {
        return this.token;
    }

    protected void acquireWakeLock(Context ctx)
    {
        if (ctx != null) {
            try {
                if (wakeLock != null) {
                    if (!wakeLock.isHeld())
                        wakeLock.acquire();
                } else {
                    PowerManager pMgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (pMgr != null) {
                        wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PTPConnectionWakeLock");
                        if (wakeLock != null) {
                            wakeLock.setReferenceCounted(false);
                            wakeLock.acquire();
                        }
                    }
                }
            } catch(Exception exc) {}
        }
    }

    void setHost(String h)
    {
        if (h != null) {
            this.host = h;
        }
    }

    public int getMaxRetries()
    {
        return maxRetries;
    }

    void setRealm(String r)
    {
        if (r != null) {
            this.realm = r;
        }
    }

    String getDeviceName()
    {
        return this.deviceName;
    }

    void setSecret(String s)
    {
        if (s != null) {
            this.secret = s;
        }
    }

    /**
     * Records activity: refreshes lastActive, notifies the listener, and takes again any lock that
     * was released.
     */
    public void touch()
    {
        lastActive = NetUtil.currentMillis();
        TouchListener l = this.listener;
        if (l != null) {
            l.onTouch();
        }
        if (this.context != null) {
            try {
                acquireLocks(this.context);
            } catch(Exception exc) {}
        }
    }

    void setDeviceName(String n)
    {
        if (n != null) {
            this.deviceName = n;
        }
    }

    /**
     * Releases the channel and the locks if the session is collected without close(). Unlike
     * close(), it neither removes the peer from ConnectionManager nor releases the foreground.
     */
    @Override
    public void finalize()
    {
        FileTransferChannel conn = this.connection;
        if (conn != null) {
            conn.release();
            this.connection = null;
        }
        this.releaseLocks();
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public boolean isActive()
    {
        return (this.state > 0);
    }

    public boolean isBlocked()
    {
        return (this.state < 0);
    }

    public boolean isSameAccount()
    {
        return this.sameAccount;
    }

    /**
     * First removes the peer from ConnectionManager by user name. Then it releases and clears the
     * channel so later calls see none, and finally drops the locks and the foreground.
     */
    public void close()
    {
        ConnectionManager.getInstance().removeConnection(this.userName);
        FileTransferChannel conn = this.connection;
        if (conn != null) {
            conn.release();
            this.connection = null;
        }
        this.releaseLocks();
        if (this.context != null) {
            if (this.context instanceof SFLFileSvrService) {
                ((SFLFileSvrService) this.context).releaseForeground();
            }
        }
    }

    protected void releaseLocks()
    {
        releaseWakeLock();
        releaseWifiLock();
    }

    /**
     * isHeld() is checked before release, and exceptions are swallowed so that close() goes on to
     * its next step.
     */
    protected void releaseWifiLock()
    {
        try {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) wifiLock.release();
            }
        } catch(Exception exc) {}
    }

    protected void releaseWakeLock()
    {
        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) wakeLock.release();
            }
        } catch(Exception exc) {}
    }
}

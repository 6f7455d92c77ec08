/*
 * Runs queued transfer tasks on a self-sizing pool of daemon threads and gives those tasks broker
 * sessions. Each worker loops in run: under manager.startLock it checks the stop flag and the pool
 * bounds, then takes a task with an optional timeout. It holds Wi-Fi and wake locks around
 * task.runTransfer(this) and retires when idle above spare. Tasks call back into resolveEntry,
 * which gets the device password and key from DeviceInfoCache or, on a miss, from a login
 * sequence, then reuses or opens a Session. activeSession is guarded by sessionLock and shared
 * between those calls and the final cleanup.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.DeviceQueryRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Pool thread that takes queued transfer tasks, holds wake and Wi-Fi locks while one runs, and
 * grows or shrinks the pool through manager.sixthCount, which is changed only under
 * manager.startLock.
 */
class TransferWorker extends Thread implements SessionProvider {
    
    /**
     * Shared pool state: the context, startLock and stateLock, the stopped flag, the sixthCount,
     * sixthMax and spare counters, and takeTimed all come from here.
     */
    final TransferQueue manager;
    /**
     * Created on first acquire and kept for the life of the worker. It is set
     * non-reference-counted, so one release frees it however many acquires came before.
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Same lifecycle as wifiLock; its lock level is fixed by the CopyMode passed when it is first
     * created.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * When non-null, resolveEntry hands it out only for matching session and user ids and releases
     * it when opening a replacement; run's cleanup releases whatever is left.
     */
    private Session activeSession = null;
    /**
     * Guards activeSession in both resolveEntry and the cleanup at the end of run.
     */
    private Object sessionLock = new Object();

    TransferWorker(TransferQueue manager) {
        this.manager = manager;
    }

    /**
     * Returns a session for sessionId and userId, or null when the broker connection cannot be
     * opened. Credentials come from DeviceInfoCache. On a miss it runs EncKeyRequest (only when no
     * key is stored), SeedRequest, LoginCommand and DeviceQueryRequest on one channel and caches
     * the result. When given, mret ends up holding the connection result, and callback is passed
     * to each request as its cancel checker.
     */
    @Override
    public Session resolveEntry(String sessionId, String userId, final ResultHolder mret, final CancelCallback callback) {
        // Both ids are normalized here before the cache lookup and the equals checks below.
        sessionId = TextUtil.nonNullOrDefault(sessionId, "", false);
        userId = TextUtil.nonNullOrDefault(userId, "", false);
        Session session = null;
        CachedSession cachedSession = DeviceInfoCache.getInstance().get(userId);
        String encPassword = "";
        String encKey = "";
        // -1 is the level passed to Session.init when no cached entry is found.
        int pwdLevel = -1;
        // Only a cache miss triggers network calls; a hit goes straight to the session step.
        if (null == cachedSession) {
            // One channel carries every request in this block, and it is released in the finally
            // below even when a request throws.
            TransferChannel connect = new TransferChannel();
            try {
                String localKey = null;
                connect.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
                // Without a stored key, EncKeyRequest returns it encrypted with the account
                // password; it is decrypted and then hex-decoded.
                if (TextUtils.isEmpty(AppPrefs.getInstance().getEncryptionKey())) {
                    EncKeyRequest loginTask = new EncKeyRequest(connect, AppPrefs.getInstance().getUserId());
                    loginTask.setCancelChecker(callback);
                    loginTask.execute();
                    Object resp = loginTask.getResponse();
                    if (resp instanceof PasswordKeyResponse) {
                        PasswordKeyResponse passkey = (PasswordKeyResponse) resp;
                        if (ResultCode.MRET_SUCCESS.getCode() == passkey.getResCode()) {
                            String decData = TextUtil.cryptTextWithKey(passkey.getEncText(), AppPrefs.getInstance().getPassword(), false);
                            localKey = new String(TextUtil.fromHexString(decData));
                        }
                    }
                } else {
                    localKey = AppPrefs.getInstance().getEncryptionKey();
                }
                // A null localKey means EncKeyRequest did not succeed or returned another response
                // type. In that case no login is tried, and with the cache still empty,
                // Session.init gets an empty password and key and level -1.
                if (null != localKey) {
                    SeedRequest devlistTask = new SeedRequest(connect);
                    devlistTask.setCancelChecker(callback);
                    devlistTask.execute();
                    // Any other response type is treated like a failed request.
                    ValueResponse resp = devlistTask.getResponse() instanceof ValueResponse ? (ValueResponse)devlistTask.getResponse() : null;
                    if (null != resp && ResultCode.MRET_SUCCESS.getCode() == resp.getResCode()) {
                        String serverKey = TextUtil.nonNullOrDefault(resp.getStrValue(), "", false);
                        LoginCommand loginTask2 = new LoginCommand(connect, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), localKey, null, serverKey);
                        loginTask2.setCancelChecker(callback);
                        loginTask2.execute();
                        BaseResponse resp2 = (BaseResponse) loginTask2.getResponse();
                        if (ResultCode.MRET_SUCCESS.getCode() == (resp2).getResCode()) {
                            // The key is stored only after the full login succeeds, so later calls
                            // skip EncKeyRequest.
                            AppPrefs.getInstance().setEncryptionKey(localKey);
                            // Asks for the record of the target userId. Its text is decrypted with
                            // localKey, not the account password, and then hex-decoded into
                            // encPassword.
                            DeviceQueryRequest pwsTask = new DeviceQueryRequest(connect, AppPrefs.getInstance().getUserId(), userId);
                            pwsTask.setCancelChecker(callback);
                            pwsTask.execute();
                            Object resp3 = pwsTask.getResponse();
                            if (resp3 instanceof PasswordKeyResponse) {
                                PasswordKeyResponse passkey = (PasswordKeyResponse) resp3;
                                String decData = TextUtil.cryptTextWithKey(passkey.getEncText(), localKey, false);
                                encPassword = new String(TextUtil.fromHexString(decData));
                                if (!TextUtils.isEmpty(encPassword)) {
                                    // With no salt nothing is cached, but encPassword keeps the
                                    // decoded value and is passed to Session.init with an empty
                                    // key and level -1.
                                    if (!TextUtils.isEmpty(passkey.getSalt())) {
                                        DeviceInfoCache.getInstance().put(userId, new CachedSession(encPassword, passkey.getSalt(), passkey.getLevel()));
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                connect.release();
            }
            // The cache is read again so that a successful put above supplies the password, key
            // and level below.
            cachedSession = DeviceInfoCache.getInstance().get(userId);
        }
        if (cachedSession != null) {
            encPassword = cachedSession.getPassword();
            encKey = cachedSession.getKey();
            pwdLevel = cachedSession.getStatus();
        }
        // mret starts as success; acquireConnection may overwrite it, and a reused session leaves
        // it as success.
        if (mret != null)
            mret.returnCode = ResultCode.MRET_SUCCESS;
        // Holding sessionLock makes the reuse test and the swap of activeSession atomic with
        // respect to run's cleanup.
        synchronized (sessionLock) {
            // A parked session is reused only for equal session and user ids. Taking it clears the
            // field, so run's cleanup will not release a session that was handed out.
            if ((activeSession != null) && activeSession.getSessionId().equals(sessionId) && activeSession.getUserId().equals(userId)) {
                session = activeSession;
                activeSession = null;
            } else {
                session = new Session();
                session.init(AppPrefs.getInstance().getBrokerAddress(), AppPrefs.getInstance().getBrokerPort(), sessionId, userId, encPassword, encKey, pwdLevel);
                FileTransferChannel bconnect = session.acquireConnection(mret);
                // Failure means any non-success code when mret is given, or a null connection when
                // it is not. A failed session is released and null is returned.
                if ((mret != null) ? (ResultCode.MRET_SUCCESS != mret.returnCode) : (null == bconnect)) {
                    session.release();
                    session = null;
                } else {
                    bconnect.setSendWindow((short)0x200);
                    // Only a newly connected session replaces the parked one, which is released
                    // first.
                    if (activeSession != null) {
                        activeSession.release();
                        activeSession = null;
                    }
                }
            }
        }
        return session;
    }

    /**
     * Holds a Wi-Fi lock while a task runs. It does nothing without a context, and exceptions are
     * swallowed so a lock failure does not end the worker thread.
     */
    protected void acquireWifiLock() {
        if (null == manager.context)
            return;
        WifiManager wm;
        try {
            if (wifiLock != null) {
                if (!wifiLock.isHeld())
                    wifiLock.acquire();
            } else {
                wm = (WifiManager)manager.context.getSystemService(Context.WIFI_SERVICE);
                if (null != wm) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "SFLWifiLock");
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SFLWifiLock");
                    if (null != wifiLock) {
                        wifiLock.setReferenceCounted(false);
                        wifiLock.acquire();
                    }
                }
            }
        } catch (Exception err) {
            // Ignore to avoid crash
        }
    }

    /**
     * Picks and holds a wake lock by the task's CopyMode. Null counts as PARTIAL and NONE holds
     * nothing. FULL asks for FULL_WAKE_LOCK, which is deprecated and causes the suppression, on
     * API level 21 or lower, and a partial lock above that. The level is set only when the lock is
     * created. For example, a first FULL task on API 19 creates a full lock, and a later PARTIAL
     * task re-acquires that same full lock.
     */
    @SuppressWarnings("deprecation")
    protected void acquireWakeLock(CopyMode mode) {
        if (null == manager.context)
            return;
        if (null == mode)
            mode = CopyMode.PARTIAL;
        if (CopyMode.NONE == mode)
            return;
        try {
            PowerManager pm;
            if (wakeLock != null) {
                if (!wakeLock.isHeld())
                    wakeLock.acquire();
            } else {
                pm = (PowerManager)manager.context.getSystemService(Context.POWER_SERVICE);
                if (null != pm) {
                    if (CopyMode.FULL == mode) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SFLWakeLock");
                        } else {
                            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "SFLWakeLock");
                        }
                    }
                    else
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SFLWakeLock");
                    if (null != wakeLock) {
                        wakeLock.setReferenceCounted(false);
                        wakeLock.acquire();
                    }
                }
            }
        } catch (Exception err) {
            // Ignore to avoid crash
        }
    }

    /**
     * Releases the lock only if it is held and keeps the object for the next task; exceptions are
     * swallowed.
     */
    protected void releaseWifiLock() {
        try {
            if (wifiLock != null) {
                if (wifiLock.isHeld())
                    wifiLock.release();
            }
        } catch (Exception err) {
            // Ignore to avoid crash
        }
    }

    /**
     * Same pattern as releaseWifiLock, applied to the wake lock.
     */
    protected void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld())
                    wakeLock.release();
            }
        } catch (Exception err) {
            // Ignore to avoid crash
        }
    }

    /**
     * Gives tasks the pool's context; it may be null, and then both acquire methods return without
     * doing anything.
     */
    @Override
    public Context getContext() {
        return manager.context;
    }

    /**
     * Worker loop. Each pass decides under manager.startLock whether to exit, start a standby
     * thread or linger, then handles one take. sixthCount is changed only inside that lock, and
     * each of the three break paths decrements it exactly once.
     */
    @Override
    public void run() {
        try {
            for (;;) {
                boolean shouldLinger;
                synchronized (manager.startLock) {
                    // stateLock is taken while startLock is held, so any code that needs both must
                    // take them in this order to avoid deadlock.
                    synchronized (manager.stateLock) {
                        if (manager.stopped) {
                            manager.sixthCount--;
                            break;
                        }
                    }
                    // Shrinks the pool when the count exceeds sixthMax. With sixthMax 4 and a
                    // count of 5, the first thread to reach this check leaves and the count
                    // becomes 4; the next thread sees 4 > 4 as false and stays.
                    if (manager.sixthCount > manager.sixthMax) {
                        manager.sixthCount--;
                        break;
                    }
                    // Keeps at least spare threads. The new thread is counted here, and this
                    // one then waits without lingering.
                    if (manager.sixthCount < manager.spare) {
                        TransferWorker standby = new TransferWorker(manager);
                        // A daemon thread does not keep the process alive on its own.
                        standby.setDaemon(true);
                        standby.start();
                        manager.sixthCount++;
                        shouldLinger = false;
                    } else {
                        // Threads above spare wait up to 800 ms for a task and retire if none
                        // arrives; the rest pass 0.
                        shouldLinger = manager.sixthCount > manager.spare;
                    }
                }

                try {
                    int lingerMs = shouldLinger ? 800 : 0;
                    // A null result leads to the retire check below.
                    AbstractTransferTask task = manager.takeTimed(lingerMs);

                    // While under sixthMax, one more thread starts before this one gets
                    // busy, so the queue is still served.
                    if (task != null) {
                        // Example: with sixthMax 3 and a count of 2, taking a task raises the
                        // count to 3; the next thread to take a task sees 3 < 3 as false and
                        // starts no one.
                        synchronized (manager.startLock) {
                            if (manager.sixthCount < manager.sixthMax) {
                                TransferWorker extra = new TransferWorker(manager);
                                extra.setDaemon(true);
                                extra.start();
                                manager.sixthCount++;
                            }
                        }
                        try {
                            // Locks are taken for each task and released in the finally block even
                            // if runTransfer throws; the task receives this worker as its
                            // SessionProvider.
                            acquireWifiLock();
                            acquireWakeLock(task.getCopyMode());
                            task.runTransfer(this);
                        } finally {
                            releaseWakeLock();
                            releaseWifiLock();
                        }
                    } else {
                        // An idle thread above spare retires. With spare 2 and a count
                        // of 3, one thread leaves and 2 remain.
                        boolean drained = false;
                        synchronized (manager.startLock) {
                            if (manager.sixthCount > manager.spare) {
                                drained = true;
                                manager.sixthCount--;
                            }
                        }
                        if (drained) {
                            break;
                        }
                    }
                    // Reached after each pass that handled a task or an idle wait without
                    // retiring.
                    IoUtils.reportMessage(">>>>>>>>>>>>>>>>>>>>>>>> SubWork Thread Cnt " + String.valueOf(manager.sixthCount));
                }
                catch (Exception ex) {
                    // Ignore to avoid crash
                }
            }
        } finally {
            // Cleanup on any exit: a parked session still held by this worker is released under
            // sessionLock.
            synchronized (sessionLock) {
                if (activeSession != null) {
                    activeSession.release();
                    activeSession = null;
                }
            }
            synchronized (manager.startLock) {
                try {
                    // Wakes any thread waiting on startLock so it can recheck the pool state after
                    // this worker has left. It must run while startLock is held, or Java throws
                    // IllegalMonitorStateException.
                    manager.startLock.notifyAll();
                }
                catch (Exception ex) {
                    // Ignore to avoid crash
                }
            }
        }
    }
}

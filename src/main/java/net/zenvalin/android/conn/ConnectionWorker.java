package net.zenvalin.android.conn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.net.util.NetUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileCacheManager;
import net.zenvalin.android.client.common.MediaScanQueue;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.receiver.SFLAlarmBroadcastReceiver;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.ResultHolder;

/**
 * Background thread that authenticates, waits for a usable network, opens a FileTransferChannel,
 * listens on a local port and accepts incoming channels. Each accepted channel is wrapped in a
 * NetworkSession and offered to owner.pendingQueue. On any exit it tears down the helper threads,
 * clears owner.worker and stops the service.
 */
class ConnectionWorker extends Thread implements TouchListener {

    final ConnectionManager owner;
    private FileTransferChannel connection = null;
    private int timeout = 0;
    private int lastStatus = 0;
    private NetworkSession session = null;
    private Handler handler = null;
    private long lastActivityTime = 0;
    private long lastTouchTime = 0;
    private boolean reconnectRequested = false;
    /**
     * Guards reconnectRequested, lastTouchTime and the fields set by the reconnect requests; the
     * wait loop in run waits on it.
     */
    private Object lock = new Object();
    private boolean initialPhase = true;
    /**
     * Limit in ms for connection.getIdleTime() before the connection is rebuilt. It is 3 minutes
     * at start, 60000 after a reconnect request and 120000 after an accept. It is never below
     * 60000 when that check triggers.
     */
    private long interval = 180000;
    /**
     * Heartbeat interval in ms for the next mobile connection; 0 means none pending. It is
     * consumed on the next accept-loop pass whether or not the network is mobile.
     */
    private int nextDelay = 0;

    ConnectionWorker(ConnectionManager owner, Handler handler) {
        super();
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void onTouch() {
        synchronized (lock) {
            // Counts as activity for the idle limit, which uses the later of this and
            // lastActivityTime.
            lastTouchTime = NetUtil.currentMillis();
        }
    }

    public void requestReconnect() {
        synchronized (lock) {
            // Clearing the flag lets the wait loop stop re-arming the wake-up alarm and continue
            // as soon as the network is online.
            reconnectRequested = false;
            initialPhase = true;
            lastActivityTime = NetUtil.currentMillis();
            interval = 60000;
            nextDelay = 30 * 1000;
            // Ends the current 3-second wait early instead of letting it run out.
            lock.notify();
        }
        owner.setTimeout(owner.service, 0, true);
    }

    public void requestImmediateReconnect() {
        synchronized (lock) {
            reconnectRequested = false;
            initialPhase = true;
            // Backdated by 3 minutes, so the connection already counts as 3 minutes idle. That is
            // over the 1-minute limit used when keep-alive is off.
            lastActivityTime = NetUtil.currentMillis() - 180000;
            interval = 60000;
            nextDelay = 3 * 1000;
            lock.notify();
        }
        owner.setTimeout(owner.service, 0, true);
    }

    @Override
    public void run() {
        AlarmManager alarm = null;
        PendingIntent pendingIntent = null;
        int threadCount = 0;
        long lastCheckTime = 0;
        boolean exitWorker = false;
        Boolean networkBound = null;

        try {
            ResultHolder resultHolder = new ResultHolder();
            // Checked without prompting here; the accept loop retries with load(true)
            // until it succeeds.
            boolean authorized = FileCacheManager.getInstance().load(false) == ResultCode.MRET_SUCCESS;
            ResultCode res = owner.authenticate();
            // Returning still runs the outer finally, so a failed authentication also stops the
            // service.
            if (ResultCode.MRET_SUCCESS != res) {
                return;
            }
            // Emptied before this run adds its 20 helper threads, so joinThreads and
            // interruptThreads see only those.
            owner.threads.clear();
            synchronized (lock) {
                reconnectRequested = false;
            }
            // The idle limit counts from here.
            lastActivityTime = NetUtil.currentMillis();

            while (true) {
                try {
                    if (owner.service != null) {
                        if (alarm == null) {
                            alarm = (AlarmManager) owner.service.getSystemService(Context.ALARM_SERVICE);
                        }
                        if (pendingIntent == null) {
                            Intent intent = new Intent(owner.service.getApplicationContext(), SFLAlarmBroadcastReceiver.class);
                            intent.putExtra("SFLCOMMAND", "wakeup:");
                            // Created once and reused, so alarm.cancel targets the same alarm that
                            // alarm.set armed.
                            pendingIntent = PendingIntent.getBroadcast(owner.service.getApplicationContext(), 0, intent, 0);
                        }
                    }

                    while (true) {
                        boolean alarmSet = false;
                        // Wait until the network is usable; while idle, keep a wake-up alarm armed
                        while (true) {
                            owner.releaseIfIdle(owner.service, false);
                            if (owner.listener.isCancelled3()) {
                                return;
                            }
                            synchronized (lock) {
                                if (reconnectRequested) {
                                    // Armed at most once per wait, 15 minutes ahead with
                                    // RTC_WAKEUP. A failure to arm is ignored and waiting
                                    // continues.
                                    if (!alarmSet && alarm != null && pendingIntent != null) {
                                        try {
                                            alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15 * 60 * 1000, pendingIntent);
                                            alarmSet = true;
                                        } catch (Exception x) {
                                            // ignore
                                        }
                                    }
                                    owner.releaseIfIdle(null, false);
                                    lastActivityTime = NetUtil.currentMillis();
                                    // wait releases lock, so requestReconnect and onTouch can run;
                                    // their notify ends the wait early.
                                    lock.wait(3000);
                                } else {
                                    if (owner.isOnline(owner.service)) {
                                        break;
                                    }
                                    lastActivityTime = NetUtil.currentMillis();
                                    lock.wait(3000);
                                }
                            }
                        }
                        // Cancelled only if this wait armed it.
                        if (alarmSet && alarm != null && pendingIntent != null) {
                            try {
                                alarm.cancel(pendingIntent);
                            } catch (Exception x) {
                                // ignore
                            }
                        }

                        // On failure, pause 1 s and restart from the network wait.
                        connection = FileTransferChannel.create(owner.userToken, owner.sessionFlags, owner.token, owner.secret, resultHolder);
                        if (connection == null) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception x) {
                                // ignore
                            }
                            continue;
                        }
                        // Asked again unless a binding is already held.
                        if (Boolean.TRUE != networkBound) {
                            networkBound = owner.checkNetwork(owner.service);
                        }
                        owner.scheduler.deactivate();
                        connection.setSendWindow((short) 512);
                        connection.setRecvWindow((short) 1024);
                        connection.setTtl(3 * 60 * 1000);
                        connection.setNetworkProvider(MediaUtils.getSettings());
                        // On failure, leave this round. The finally closes the channel and
                        // releases the binding, and the outer loop starts over.
                        if (ResultCode.MRET_SUCCESS != connection.open()) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception x) {
                                // ignore
                            }
                            break;
                        }
                        owner.scheduler.updateBssid(owner.service);
                        owner.scheduler.activate();
                        // Stored port; 0 means none, and 5000 is used instead.
                        timeout = AppPrefs.getInstance().getNotifier().currentId();

                        // Find a free listening port, starting at the stored one or 5000
                        while (true) {
                            if (0 == timeout) {
                                timeout = 5 * 1000;
                            }
                            // External port 0 at first. lastStatus is reset to match, so the
                            // accept loop re-listens once a nonzero external port is configured.
                            if (ResultCode.MRET_SUCCESS == connection.listen(timeout, 0)) {
                                AppPrefs.getInstance().getNotifier().setLocalPort(timeout);
                                AppPrefs.getInstance().getNotifier().setPort(0);
                                owner.started = true;
                                lastStatus = 0;
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception x) {
                                    // ignore
                                }
                                break;
                            }
                            // Next port up, e.g. 5000 busy gives 5001.
                            timeout++;
                            try {
                                Thread.sleep(5);
                            } catch (Exception x) {
                                // ignore
                            }
                        }

                        // 5 TransferWorker, 10 HandlerWorker and 5 ReceiveWorker daemon threads,
                        // 20 in all. They are started only on the first successful listen of this
                        // run; threadCount stops it happening again on later connections.
                        if (0 == threadCount) {
                            int i = 0;
                            while (i < 5) {
                                Thread w = new TransferWorker(owner.service, owner.pendingQueue, owner.sendQueue, owner.listener);
                                w.setDaemon(true);
                                w.start();
                                owner.threads.add(w);
                                i++;
                            }
                            i = 0;
                            while (i < 10) {
                                Thread w = new HandlerWorker(owner.service, handler, owner.receiveQueue, owner.sendQueue, owner.listener);
                                w.setDaemon(true);
                                w.start();
                                owner.threads.add(w);
                                i++;
                            }
                            i = 0;
                            while (i < 5) {
                                Thread w = new ReceiveWorker(owner.service, handler, owner.receiveQueue, owner.sendQueue, owner.listener);
                                w.setDaemon(true);
                                w.start();
                                owner.threads.add(w);
                                i++;
                            }
                            threadCount = 1;
                        }

                        int failCount = 0;
                        boolean heartbeatSet = false;
                        while (true) {
                            String accountId = owner.accountId;
                            // Leaves the worker if the login is missing, is the default one or
                            // differs from the configured one.
                            if (accountId == null || accountId.isEmpty()
                                    || AppPrefs.getDefaultLoginId().equals(accountId)
                                    || !accountId.equals(AppPrefs.getInstance().getNotifier().getUserId())) {
                                // Login is missing or has changed: reset and leave the worker
                                FileCacheManager.getInstance().clear();
                                owner.stopSession();
                                exitWorker = true;
                                break;
                            }
                            if (!authorized) {
                                if (ResultCode.MRET_SUCCESS == FileCacheManager.getInstance().load(true)) {
                                    authorized = true;
                                }
                            }
                            // Configured external port; a change makes the channel listen again
                            // with it.
                            int status = AppPrefs.getInstance().getNotifier().pendingCount();
                            if (nextDelay > 0) {
                                if (NetworkType.MOBILE == connection.getNetworkType()) {
                                    connection.setHeartbeatInterval(nextDelay);
                                    heartbeatSet = true;
                                }
                                nextDelay = 0;
                            }

                            // Failures in this part are ignored; the network binding is always released
                            try {
                                // Until the first channel is accepted, a binding that was refused
                                // or released is requested again on each pass. After that, FALSE
                                // is kept and no longer retried.
                                if (initialPhase && Boolean.TRUE != networkBound) {
                                    networkBound = null;
                                }
                                if (networkBound == null) {
                                    networkBound = owner.checkNetwork(owner.service);
                                }
                                if (status != lastStatus) {
                                    connection.listen(timeout, status);
                                    lastStatus = status;
                                } else if (status <= 0 && IoUtils.isPublicHost(NetUtil.localIpv4Address())) {
                                    connection.listen(timeout, timeout);
                                    lastStatus = timeout;
                                    AppPrefs.getInstance().getNotifier().setPort(lastStatus);
                                }
                                if (null == session) {
                                    failCount++;
                                    // Blocks up to 2000 ms.
                                    FileTransferChannel accepted = connection.accept(2000L, resultHolder);
                                    accountId = owner.accountId;
                                    // Checked again because the login may change during the
                                    // blocking accept.
                                    if (accountId == null || accountId.isEmpty()
                                            || AppPrefs.getDefaultLoginId().equals(accountId)
                                            || !accountId.equals(AppPrefs.getInstance().getNotifier().getUserId())) {
                                        FileCacheManager.getInstance().clear();
                                        owner.stopSession();
                                        exitWorker = true;
                                        System.out.println(">>>>>>> LoginID is different from current LoginID exit...");
                                        break;
                                    }
                                    if (accepted == null) {
                                        // Stopping, or any accept error other than a timeout,
                                        // rebuilds the connection.
                                        if (owner.listener.isCancelled3() || ResultCode.MRET_ERR_TIMEOUT != resultHolder.returnCode) {
                                            break;
                                        }
                                        // Listener idle longer than interval: rebuild, with
                                        // interval raised to at least 60000 for the next round.
                                        if (interval < connection.getIdleTime()) {
                                            if (interval < 60000) {
                                                interval = 60000;
                                            }
                                            break;
                                        }
                                        long now = NetUtil.currentMillis();
                                        failCount = 0;
                                        if (owner.scheduler.hasNetworkChanged(owner.service, connection.getNetworkType(), true)) {
                                            System.out.println("&&&&&&&&&&&&&&&&&& Network changed...");
                                            int heartbeat = connection.getHeartbeatInterval();
                                            // Carries a heartbeat to the next connection. It uses
                                            // the one applied here, at least 3000 ms, or else 2000
                                            // ms; a value already pending is kept.
                                            if (heartbeatSet && heartbeat > 0 && nextDelay <= 0) {
                                                if (heartbeat < 3000) {
                                                    heartbeat = 3000;
                                                }
                                                nextDelay = heartbeat;
                                            } else if (nextDelay <= 0) {
                                                nextDelay = 2000;
                                            }
                                            break;
                                        }
                                        // Scheduler refresh at most every 3.5 s.
                                        if (3500L < NetUtil.elapsed(lastCheckTime, now)) {
                                            owner.scheduler.activate();
                                            lastCheckTime = now;
                                        }
                                        // Idle limit in minutes before the connection is dropped.
                                        // A device that push messages can wake is not kept alive.
                                        int idleMinutes = AppPrefs.getInstance().isPushEnabled() ? 1
                                                : NetworkType.MOBILE == connection.getNetworkType() ? 5 : 10;
                                        // For example, no push and mobile gives 5 * 60000 =
                                        // 300000 ms. Past it, reconnectRequested holds the wait
                                        // loop until a reconnect request clears it.
                                        if (idleMinutes * 60000 < NetUtil.elapsed(Math.max(lastActivityTime, lastTouchTime), now)) {
                                            synchronized (lock) {
                                                reconnectRequested = true;
                                                lastActivityTime = now;
                                            }
                                            break;
                                        }
                                        try {
                                            Thread.sleep(5);
                                            failCount = 0;
                                        } catch (Exception x) {
                                            // ignore
                                        }
                                    } else {
                                        heartbeatSet = false;
                                        // After an accept the idle timers restart and initialPhase
                                        // ends.
                                        interval = 120000;
                                        lastActivityTime = NetUtil.currentMillis();
                                        lastCheckTime = lastActivityTime;
                                        owner.scheduler.deactivate();
                                        initialPhase = false;
                                        if (owner.listener.isCancelled3()) {
                                            accepted.close();
                                            break;
                                        }
                                        accepted.setTtl(90000);
                                        accepted.setBufferSize(32768);
                                        try {
                                            // A constructor failure leaves session null, and the
                                            // channel is closed below.
                                            session = new NetworkSession(owner.service, accepted, this);
                                        } catch (Exception x) {
                                            // ignore
                                        }
                                        if (session == null) {
                                            accepted.close();
                                        }
                                    }
                                }
                            } catch (Exception x) {
                                // ignore
                            } finally {
                                // The binding is released after every pass and set to FALSE.
                                if (Boolean.TRUE == networkBound) {
                                    owner.onSessionEnd();
                                    networkBound = Boolean.FALSE;
                                }
                            }

                            // A session not yet queued is closed on stop.
                            if (owner.listener.isCancelled3()) {
                                if (session != null) {
                                    session.close();
                                    session = null;
                                }
                                break;
                            }
                            if (session != null) {
                                session.touch();
                                try {
                                    // If the queue stays full for 2 s, the session is kept and
                                    // offered again. Accept is skipped while it is held.
                                    if (owner.pendingQueue.offer(session, 2000L, TimeUnit.MILLISECONDS)) {
                                        session = null;
                                        try {
                                            Thread.sleep(5);
                                        } catch (Exception x) {
                                            // ignore
                                        }
                                    }
                                } catch (Exception x) {
                                    x.printStackTrace();
                                }
                            }
                            owner.releaseIfIdle(owner.service, false);
                        }

                        if (exitWorker) {
                            return;
                        }
                        // Ends this round; the finally closes the channel and the outer loop
                        // reconnects.
                        break;
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                } finally {
                    // Runs on every exit from a connection round, including the exceptions caught
                    // above.
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    if (Boolean.TRUE == networkBound) {
                        owner.onSessionEnd();
                        networkBound = Boolean.FALSE;
                    }
                }
                if (owner.listener.isCancelled3()) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Teardown steps run in this order. An exception skips the rest, but the inner finally
            // still clears owner.worker and stops the service.
            try {
                if (session != null) {
                    session.close();
                    session = null;
                }
                MediaScanQueue.getInstance().stop();
                owner.keepAlive.stop();
                owner.interruptThreads();
                owner.keepAlive.waitForWorker();
                owner.joinThreads();
                owner.drainQueues();
                System.out.println("##################################### main thread finally 5");
                owner.releaseIfIdle(owner.service, true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.out.println("##################################### main thread finally 3");
                // Cleared under workerLock, which owner also uses when it reads or sets worker.
                synchronized (owner.workerLock) {
                    owner.worker = null;
                }
                if (owner.service != null) {
                    owner.service.stopSelf();
                }
            }
        }
    }

}

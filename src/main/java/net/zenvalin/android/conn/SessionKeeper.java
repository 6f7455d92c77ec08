/*
 * Runs a loop that creates and then periodically renews a TCP port mapping labelled "PTPFileSvr"
 * through session.buffer, and publishes the mapped port through the notifier's setPort. All state
 * lives on the shared KeepAliveWorker. retryCount and errorCount hold the two ports of the current
 * mapping, lastPingTime holds the lease in seconds, and lastReadTime records when that lease was
 * set. The loop ends when the owner's listener reports cancelled or closeRequested is set. The
 * finally block then deletes the mapping, clears running and closeRequested under session.lock,
 * and wakes one thread waiting on session.waitLock.
 */
package net.zenvalin.android.conn;

import app.net.util.NetUtil;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.store.PortMapping;
import net.zenvalin.store.Protocol;

// Keeps the TCP port mapping of the file server alive until the owner stops or a close is requested.
class SessionKeeper implements Runnable {

    final KeepAliveWorker session;

    SessionKeeper(KeepAliveWorker worker) {
        session = worker;
    }

    @Override
    public void run() {
        ResultCode result;
        long nowTime, duration;
        int globalPort, prevPort, prevTcp;
        PortMapping mapping;

        // One PortMapping serves as the out-parameter for every find and add call in the loop.
        mapping = new PortMapping();

        try {
            // The outer loop only restarts the inner loop after an exception is swallowed. The
            // inner loop ending normally reaches the break below and leaves it.
            while (true) {

                try {

                    while (!session.owner.listener.isCancelled3()) {

                        if (session.closeRequested)
                            break;

                        // Clearing retryCount forces the create branch below on this pass, unless
                        // currentId() also returns 0.
                        if (session.owner.started) {
                            session.retryCount = 0;
                            session.owner.started = false;
                        }

                        // There is no mapping helper yet, so the loop polls every 3 s until one is
                        // set.
                        if (session.buffer == null) {
                            try {
                                Thread.sleep(3000);
                            } catch (Exception e1) {
                            }
                            continue;
                        }

                        globalPort = AppPrefs.getInstance().getNotifier().currentId();
                        AppPrefs.getInstance().getNotifier().pendingCount();

                        // On the first pass, or when currentId() reports a different port, the old
                        // mapping is dropped and a new one is created.
                        if (session.retryCount != globalPort) {

                            // A zero in either recorded port means no mapping was recorded, so
                            // nothing is deleted.
                            if (session.retryCount != 0 && session.errorCount != 0) {
                                session.buffer.deletePortMapping(session.retryCount, session.errorCount, Protocol.PROTO_TCP);
                            }

                            // Cancellation is rechecked between the network calls, so a stop does
                            // not have to wait for the next pass.
                            if (session.owner.listener.isCancelled3() || session.closeRequested)
                                break;

                            session.buffer.findPortMapping(session.owner.callback, globalPort, Protocol.PROTO_TCP, true, "PTPFileSvr", mapping);
                            // reuse an existing external port, else ask for the same one
                            prevPort = mapping.port == 0 ? globalPort : mapping.port;

                            if (session.owner.listener.isCancelled3() || session.closeRequested)
                                break;

                            // On success the worker records both ports, the granted lease and the
                            // current time, and publishes the mapped port.
                            if (ResultCode.MRET_SUCCESS == (result = session.buffer.addPortMapping(session.owner.callback, globalPort, prevPort, Protocol.PROTO_TCP, 7200L, "PTPFileSvr", mapping))) {
                                session.retryCount = globalPort;
                                session.errorCount = mapping.port;
                                AppPrefs.getInstance().getNotifier().setPort(mapping.port);
                                session.lastPingTime = mapping.leaseDuration;
                                session.lastReadTime = NetUtil.currentMillis();
                            } else {
                                session.retryCount = globalPort;
                                AppPrefs.getInstance().getNotifier().setPort(0);
                                // A failed add still records globalPort, so the next pass takes
                                // the renew branch. A lease of 120 gives a retry after 60 s; 7200
                                // gives one after 1 h.
                                session.lastPingTime = ResultCode.MRET_ERR_EXIST_ALREADY == result ? 120 : 7200;
                                session.lastReadTime = NetUtil.currentMillis();
                            }
                        } else {
                            // refresh at half the lease, bounded to 5 s .. 2 h
                            if (0 == session.lastPingTime) {
                                // A lease of zero gets a fixed check interval of 2,400,000 ms,
                                // which is 40 minutes.
                                duration = 2400000L;
                            } else {
                                duration = session.lastPingTime * 1000L / 2;
                            }

                            // For example, a 7200 s lease gives 3,600,000 ms, which is kept. A
                            // 20000 s lease gives 10,000,000 ms, cut to 7,200,000. A 6 s lease
                            // gives 3000 ms, raised to 5000.
                            if (duration > 7200000L) {
                                duration = 7200000L;
                            } else if (duration < 5000L) {
                                duration = 5000L;
                            }

                            nowTime = NetUtil.currentMillis();
                            // A renewal is due once the time since lastReadTime reaches the
                            // interval.
                            if (duration <= NetUtil.unsignedDiff(session.lastReadTime, nowTime)) {
                                mapping.reset();
                                // If the lookup succeeds with a lease of zero, the existing
                                // mapping is kept and only the record is refreshed, with no
                                // re-add.
                                if (ResultCode.MRET_SUCCESS == (result = session.buffer.findPortMapping(session.owner.callback, session.retryCount, Protocol.PROTO_TCP, false, null, mapping))) {
                                    if (0 == mapping.leaseDuration) {
                                        session.lastReadTime = nowTime;
                                        session.errorCount = mapping.port;
                                        session.lastPingTime = mapping.leaseDuration;
                                        AppPrefs.getInstance().getNotifier().setPort(mapping.port);
                                        continue;
                                    }
                                }

                                // The external port to request is, in order: the one found, then
                                // the last recorded one, then globalPort.
                                if (mapping.port != 0) {
                                    prevPort = mapping.port;
                                } else {
                                    if (session.errorCount != 0) {
                                        prevPort = session.errorCount;
                                    } else {
                                        prevPort = globalPort;
                                    }
                                }

                                if (ResultCode.MRET_SUCCESS == (result = session.buffer.addPortMapping(session.owner.callback, globalPort, prevPort, Protocol.PROTO_TCP, 7200L, "PTPFileSvr", mapping))) {
                                    session.retryCount = globalPort;
                                    session.errorCount = mapping.port;
                                    AppPrefs.getInstance().getNotifier().setPort(mapping.port);
                                    session.lastPingTime = mapping.leaseDuration;
                                    session.lastReadTime = nowTime;
                                } else {
                                    session.retryCount = globalPort;
                                    AppPrefs.getInstance().getNotifier().setPort(0);
                                    // After a failed renewal the next attempt comes in 60 s when
                                    // the mapping already exists, otherwise in 20 min.
                                    session.lastPingTime = ResultCode.MRET_ERR_EXIST_ALREADY == result ? 120 : 2400;
                                    session.lastReadTime = nowTime;
                                }

                            } else {
                                // Between renewals the recorded port is republished whenever the
                                // notifier has nothing pending.
                                if (AppPrefs.getInstance().getNotifier().pendingCount() == 0) {
                                    AppPrefs.getInstance().getNotifier().setPort(session.errorCount);

                                }
                                try {
                                    Thread.sleep(3000);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    // Reached only when the inner loop exits by cancellation or a close request.
                    break;

                } catch (Exception e) {

                }

            }
        } finally {
            // This block runs on every exit, including an exception escaping the outer loop.
            prevTcp = session.retryCount;
            prevPort = session.errorCount;

            if (prevTcp != 0 && prevPort != 0) {
                session.buffer.deletePortMapping(prevTcp, prevPort, Protocol.PROTO_TCP);
            }

            // running and closeRequested are reset together under the lock, so other code holding
            // session.lock sees them change as a pair.
            synchronized (session.lock) {
                session.running = false;
                session.closeRequested = false;
            }

            synchronized (session.waitLock) {
                session.waitLock.notify();
            }
        }
    }
}

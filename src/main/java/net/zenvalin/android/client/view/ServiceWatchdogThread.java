/*
 * Shuts down the file service from a background thread, handing every UI or service call to the
 * main handler. It first gives pending downloads up to a minute to finish, then blocks until
 * BgServiceConnection sets logOnRequested. It then polls the file server until it disconnects or
 * the minute since the start runs out, stops the service, unbinds it and finally opens the logout
 * screen.
 */
package net.zenvalin.android.client.view;

import app.net.util.NetUtil;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.IPTPFileSvrService;

    class ServiceWatchdogThread  extends Thread {
        final SFLBaseLogOnActivity activity;

        ServiceWatchdogThread(SFLBaseLogOnActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // One start time bounds both the download drain and the connection poll, so time
                // spent draining counts against the later wait.
                long ticket = NetUtil.currentMillis();
                // Give pending downloads up to a minute to drain
                int pending = DownloadManager.getInstance().processPending();
                do {
                    // The sleep grows with the backlog at 500 ms per pending item, clamped to
                    // between 1 and 5 seconds: 0 pending gives 1000 ms, 3 gives 1500 ms, and 20
                    // gives 10000 ms, cut to 5000 ms.
                    int waitTime = pending*500;
                    if(waitTime <= 0)
                 waitTime = 1000;
                    if(waitTime > 5 * 1000)
                 waitTime = 5 * 1000;
                    try {
             Thread.sleep(waitTime);
                    } catch (Exception ignored) {
                    }
                    pending = DownloadManager.getInstance().countPending();
                } while (0 < pending && 60 * 1000 > NetUtil.unsignedDiff(ticket, NetUtil.currentMillis()));
                // Whatever is still queued after the loop is dropped.
                DownloadManager.getInstance().clearQueue();

                // Wait until the background service connection has been handled
                while(true){
                    synchronized (activity.lock){
                         // The flag is checked before waiting, so a notify that came earlier is
                         // not missed; the 120 s timeout only makes the loop check again and never
                         // ends the wait on its own.
                         if(activity.logOnRequested)
                             break;
                         try {
                             activity.lock.wait(120 * 1000);
                         } catch (Exception ignored){
                         }
                    }
                }

                IPTPFileSvrService inner = activity.serviceBinder;
                if (null == inner) {
                    // With no bound server interface there is nothing to poll, so the service is
                    // stopped at once.
                    activity.getMainHandler().post(new StopServiceOnNullRunnable(this));
                } else {
                    try {
                        while (inner.isConnected()) {
                            // Uses the same ticket: once 60 s have passed since the thread
                            // started, a stop is posted and polling ends.
                            if (60 * 1000 < NetUtil.unsignedDiff(ticket, NetUtil.currentMillis())) {
                                activity.getMainHandler().post(new StopServiceTimeoutRunnable(this));
                                break;
                            }

                            try {
                                Thread.sleep(2 * 1000);
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Posted however the poll ends, so after a timeout the service gets a stop
                        // request twice.
                        activity.getMainHandler().post(new StopServiceFinallyRunnable(this));
                    }
                }

            } finally {
                // The unbind is posted even when an exception escapes the steps above.
                activity.getMainHandler().post(new UnbindWatchdogRunnable(this));
            }
            // Logout is posted only when nothing escaped the try, since it comes after the finally
            // block.
            activity.getMainHandler().post(new LogoutRunnable(this));
        }
    }

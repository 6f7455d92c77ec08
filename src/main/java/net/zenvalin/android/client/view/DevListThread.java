/*
 * Fetches device lists for queued device ids on one background daemon thread and posts each result
 * to the UI thread. Callers hand ids to enqueue. run takes a batch from the bounded queue, removes
 * duplicates, and opens one TransferChannel for the batch. It then runs a seed request, a login
 * and one DeviceListRequest per id, posting every outcome as a DeviceListResultTask. The command
 * that is running is kept in the activity's BGWORK_DEVLISTFETCH task slot so that cancelRequest
 * can reach it. shutdown marks the thread stopped, cancels that command and queues the "FINISH"
 * sentinel, which makes run return.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.DeviceListRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.service.SFLGCMIntentService;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

class DevListThread extends Thread {

    final UserDevListAdapter owner;
    /**
     * Bounded to 200 entries, holding device-id strings plus the "FINISH" sentinel that shutdown
     * adds.
     */
    private BlockingQueue queue = new ArrayBlockingQueue(200);
    /**
     * Guarded by lock; once true, enqueue ignores every new request.
     */
    private boolean stopped = false;
    private Object lock = new Object();

    DevListThread(UserDevListAdapter owner) {
        super();
        this.owner = owner;
        this.setDaemon(true);
        // The constructor starts the thread itself, so creating the object is enough; as a daemon
        // it does not keep the process alive.
        this.start();
    }

    /**
     * Null or empty ids are ignored, as is any id offered after shutdown.
     */
    public void enqueue(String msg) {
        synchronized (lock) {
            if (stopped) {
                return;
            }
        }

        if (msg == null || TextUtils.isEmpty(msg)) {
            return;
        }

        try {
            // The boolean result of offer is not checked, so if the queue is still full after
            // waiting 3000 ms the id is silently dropped.
            queue.offer(msg, 3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every pending id and cancels the command currently registered in the
     * BGWORK_DEVLISTFETCH slot; returns that command's cancel result, or false when no command is
     * registered.
     */
    public boolean cancelRequest() {
        boolean ret = false;
        queue.clear();

        // Takes the same lock that run holds when it swaps commands in, so the check and the
        // cancel see the same command.
        synchronized (owner.activity.pageLocks[WorkType.BGWORK_DEVLISTFETCH.getCode()]) {
            if (null != owner.activity.pageTasks[WorkType.BGWORK_DEVLISTFETCH.getCode()]) {
                ret = owner.activity.pageTasks[WorkType.BGWORK_DEVLISTFETCH.getCode()].cancel();
            }
        }

        return ret;
    }

    /**
     * The order matters: stopped is set first so no new ids arrive, then the queue is cleared and
     * the running command is cancelled, and only then is the sentinel queued.
     */
    public void shutdown() {
        synchronized (lock) {
            stopped = true;
        }

        cancelRequest();
        // This non-blocking offer normally succeeds because cancelRequest has just emptied the
        // queue; run matches this exact literal by reference.
        queue.offer("FINISH");
    }


    @Override
    public void run() {
        // Create a hash set for comparison and deduplication
        ArrayList<String> items = new ArrayList<String>();
        HashSet<String> temp = new HashSet<String>();
        CancellableRequest devListCmd;
        CancellableRequest loginCmd;
        DeviceListResultTask devListReport;
        try {
            while (true) {
                items.clear();
                temp.clear();

                try {
                    //dequeue items
                    String dmy = (String) queue.take();
                    if (dmy != null) {
                        items.add(dmy);
                    }

                    try {
                        // The short pause lets a burst of ids arrive, so that drainTo collects
                        // them into one batch and duplicates collapse.
                        Thread.sleep(50);
                    } catch (Exception pe) {

                    }


                    //take all items currently enqueued
                    try {
                        queue.drainTo(items);
                    } catch (Exception pe) {
                    }
                } catch (Exception pe) {
                }


                // A single channel serves the whole batch and any ids drained later on; it is
                // opened lazily for the first valid id and released in the finally block.
                TransferChannel channel = null;
                try {
                    //loop using items
                    while (items.size() > 0) {

                        //remove duplicates, keeping the last occurrence
                        for (int i = items.size() - 1; i >= 0; --i) {
                            String item = items.get(i);
                            // A sentinel anywhere in the batch returns before any id is processed;
                            // the finally block still clears the slot and releases the channel.
                            if ("FINISH" == item) { //explicit stop is requested
                                return;
                            } else {
                                if (temp.contains(item)) {
                                    items.remove(i); //remove duplicates
                                } else {
                                    temp.add(item);
                                }
                            }
                        }

                        for (int i = 0; i < items.size(); ++i) {
                            String item = items.get(i);
                            //skip invalid request
                            if (item == null || TextUtils.isEmpty(item)) {
                                continue;
                            }

                            //open channel and log in if it is closed
                            if (channel == null) {
                                String devId = owner.activity.getApp().getLoginId();

                                channel = new TransferChannel();
                                channel.setRemoteAddress(owner.activity.getApp().getServerHost(), owner.activity.getApp().getServerPort());
                                channel.setReceiveBufferSize(32768);
                                channel.setSendBufferSize(32768);

                                devListCmd = new SeedRequest(channel);

                                synchronized (owner.activity.pageLocks[WorkType.BGWORK_DEVLISTFETCH.getCode()]) {
                                    owner.activity.pageTasks[WorkType.BGWORK_DEVLISTFETCH.getCode()] = devListCmd;
                                }

                                devListCmd.attach(owner.activity.pageCreators[WorkType.BGWORK_DEVLISTFETCH.getCode()]);
                                devListCmd.execute();

                                // On a non-success seed, the response is posted to the UI for the
                                // current id, the channel is released, and the rest of this batch
                                // is abandoned.
                                ValueResponse preLoginReport = (ValueResponse) devListCmd.getResult();
                                if (ResultCode.MRET_SUCCESS.getCode() != preLoginReport.getResCode()) {
                                    owner.activity.uiHandler.post(new DeviceListResultTask(this, preLoginReport, item));
                                    if (channel != null) {
                                        channel.release();
                                        channel = null;
                                    }
                                    break;
                                }

                                // A null string value from the seed is passed to the login as "".
                                String existingPwlist = TextUtil.nonNullOrDefault(preLoginReport.getStrValue(), "", false);
                                String nickname = devId;
                                String seedId = AppPrefs.getDeviceId(owner.activity, nickname);

                                loginCmd = new LoginCommand(channel, devId, owner.activity.getApp().getPassword(), owner.activity.getApp().getDeviceSecret(), seedId, existingPwlist);

                                synchronized (owner.activity.pageLocks[WorkType.BGWORK_DEVLISTFETCH.getCode()]) {
                                    owner.activity.pageTasks[WorkType.BGWORK_DEVLISTFETCH.getCode()] = loginCmd;
                                }

                                loginCmd.attach(owner.activity.pageCreators[WorkType.BGWORK_DEVLISTFETCH.getCode()]);
                                loginCmd.execute();
                                AppStatusResponse loginReport = (AppStatusResponse) loginCmd.getResult();

                                // After a successful login the channel stays open and is reused
                                // for every later id until the batch loop ends.
                                if (ResultCode.MRET_SUCCESS.getCode() == loginReport.getResCode()) {
                                    //success, keep the channel
                                    owner.activity.saveSetting(loginReport.getPicUrl(), loginReport.getPicDate());
                                    owner.activity.refreshDeviceList(channel, null, owner.activity.pageCreators[WorkType.BGWORK_DEVLISTFETCH.getCode()]);
                                    AppPrefs.getInstance().setUserSalt(loginReport.getUrgentMsgId());
                                    AppPrefs.getInstance().setAltAddress(loginReport.getUrgentMsgUrl());
                                    AppPrefs.getInstance().setMainServerName(loginReport.getPostAction());

                                    String tmp_nick = loginReport.getDispName();
                                    if (tmp_nick != null && !tmp_nick.isEmpty()) {
                                        AppPrefs.getInstance().setNickName(loginReport.getDispName());
                                    }


                                    // When the server reports pending device messages, the service
                                    // is started with the "updatemsg:" command.
                                    if(loginReport.getDevMsgCount() > 0) {
                                        Intent intent = new Intent(owner.activity, SFLGCMIntentService.class);
                                        intent.putExtra("SFLCOMMAND", "updatemsg:");
                                        owner.activity.startService(intent);
                                    }

                                } else {
                                    //fail, close the channel
                                    owner.activity.uiHandler.post(new DeviceListResultTask(this, (BaseResponse) loginCmd.getResult(), item));
                                    if (channel != null) {
                                        channel.release();
                                        channel = null;
                                    }

                                    // Leaves the for loop; the remaining ids are cleared below,
                                    // and the next id to arrive reopens the channel because it is
                                    // null again.
                                    break;
                                }
                            }

                            // Each id gets its own DeviceListRequest over the shared channel, and
                            // its result is posted to the UI thread.
                            devListCmd = new DeviceListRequest(channel, item, false);

                            // Registering the command in the slot is what allows cancelRequest to
                            // stop it.
                            synchronized (owner.activity.pageLocks[WorkType.BGWORK_DEVLISTFETCH.getCode()]) {
                                owner.activity.pageTasks[WorkType.BGWORK_DEVLISTFETCH.getCode()] = devListCmd;
                            }

                            devListCmd.attach(owner.activity.pageCreators[WorkType.BGWORK_DEVLISTFETCH.getCode()]);
                            devListCmd.execute();
                            devListReport = new DeviceListResultTask(this, (BaseResponse) devListCmd.getResult(), item);
                            owner.activity.uiHandler.post(devListReport);
                        }

                        //clear out all handled requests
                        items.clear();
                        temp.clear();

                        //take requests that came in meanwhile
                        try {
                            // Picks up ids that arrived during the batch; if there are none, items
                            // stays empty, the loop ends and the thread goes back to take.
                            queue.drainTo(items);
                            owner.activity.isPaused();
                        } catch (Exception pe) {
                        }
                    }
                } finally {
                    // Runs once per batch: it clears the task slot, releases the channel and
                    // notifies the page loader for BGWORK_DEVLISTFETCH.
                    synchronized (owner.activity.pageLocks[WorkType.BGWORK_DEVLISTFETCH.getCode()]) {
                        owner.activity.pageTasks[WorkType.BGWORK_DEVLISTFETCH.getCode()] = null;
                    }

                    if (channel != null) {
                        channel.release();
                    }

                    owner.activity.postPageLoader(WorkType.BGWORK_DEVLISTFETCH);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    } //run
}

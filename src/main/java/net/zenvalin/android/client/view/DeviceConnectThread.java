/*
 * Tests whether one listed device can be reached and connected to, on a single background run,
 * reporting the outcome to the UI as a ConnTestResultTask. It logs in over a TransferChannel with
 * a seed request and LoginCommand, and re-fetches the device list when the device looks offline. A
 * push-capable device is woken before a DualConnectTask is run through the broker. Every step
 * registers its command in the activity's FGWORK task slot so it can be cancelled. The finally
 * block releases the channel, clears the slot and notifies the page loader on every exit path.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.DeviceListRequest;
import net.zenvalin.android.clnt.command.DualConnectTask;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.MessageType;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.PushMessage;
import net.zenvalin.android.clnt.command.TargetType;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.IntValueResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.DeviceListResponse;

/**
 * Unlike the list fetcher, the constructor does not start the thread; the caller must call start,
 * and each instance makes one attempt.
 */
class DeviceConnectThread extends Thread {

    final UserDevListAdapter owner;
    private String name = "";
    private DeviceInfo device = null;

    DeviceConnectThread(UserDevListAdapter owner, String nm, DeviceInfo dev) {
        super();
        this.owner = owner;
        this.name = TextUtil.nonNullOrDefault(nm, "", false);
        this.device = dev;
    }


    @Override
    public void run() {
        // Created before the try so that the finally block can release it whatever path the run
        // takes.
        TransferChannel channel = new TransferChannel();
        try {
            channel.setRemoteAddress(owner.activity.getApp().getServerHost(), owner.activity.getApp().getServerPort());

            CancellableRequest workerCmd = new SeedRequest(channel);

            synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                owner.activity.pageTasks[WorkType.FGWORK.getCode()] = workerCmd;
            }

            workerCmd.attach(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
            workerCmd.execute();

            ValueResponse comp = (ValueResponse) workerCmd.getResult();
            if (ResultCode.MRET_SUCCESS.getCode() == comp.getResCode()) {

                String existingPwlist = TextUtil.nonNullOrDefault(comp.getStrValue(), "", false);
                String devId = owner.activity.getApp().getLoginId();
                String nickname = devId;

                // This login passes a null seed id, whereas the list fetcher passes the stored
                // device id.
                workerCmd = new LoginCommand(channel, nickname, owner.activity.getApp().getPassword(), owner.activity.getApp().getDeviceSecret(), null, existingPwlist);

                synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                    owner.activity.pageTasks[WorkType.FGWORK.getCode()] = workerCmd;
                }

                workerCmd.attach(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
                workerCmd.execute();

                AppStatusResponse loginReport = (AppStatusResponse) workerCmd.getResult();

                if (ResultCode.MRET_SUCCESS.getCode() == loginReport.getResCode()) {
                    owner.activity.saveSetting(loginReport.getPicUrl(), loginReport.getPicDate());
                    owner.activity.refreshDeviceList(channel, null, owner.activity.pageCreators[WorkType.FGWORK.getCode()]);

                    AppPrefs.getInstance().setUserSalt(loginReport.getUrgentMsgId());
                    AppPrefs.getInstance().setAltAddress(loginReport.getUrgentMsgUrl());
                    AppPrefs.getInstance().setMainServerName(loginReport.getPostAction());

                } else {
                    // A failed login is reported with all three flags false, and the run ends.
                    owner.activity.uiHandler.post(new ConnTestResultTask(owner, (BaseResponse) workerCmd.getResult(), this.name, device, false, false, false));
                    return;
                }

                // The device counts as unreachable when it is off, or when it has no push support
                // and has been dormant longer than the list limit; in that case a fresh list for
                // this name is fetched to update its state.
                if (null != device && (device.isOff() || (device.isPushSupport() == false && device.getDormantTimeSec() > AppPrefs.getInstance().getListLimit()))) {

                    workerCmd = new DeviceListRequest(channel, name, false);
                    synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                        owner.activity.pageTasks[WorkType.FGWORK.getCode()] = workerCmd;
                    }

                    workerCmd.attach(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
                    workerCmd.execute();

                    // The list result is posted before the cancel check, so the UI also receives a
                    // cancelled response.
                    owner.activity.uiHandler.post(new ConnTestResultTask(owner, (BaseResponse) workerCmd.getResult(), this.name, this.device, false, false, false));

                    if (ResultCode.MRET_ERR_CANCELED.getCode() == ((BaseResponse) workerCmd.getResult()).getResCode()) {
                        return;
                    }
                    // Replaces device with the entry whose devId matches; if none matches, the
                    // earlier info stays in use.
                    List<DeviceInfo> devices = ((DeviceListResponse) workerCmd.getResult()).getDevices();
                    if (null != devices) {
                        for (DeviceInfo dev : devices) if (dev.getDevId().equals(device.getDevId())) {
                            //get device info again
                            device = dev;
                            break;
                        }
                    }
                }

                // The same test is repeated on the refreshed info; a device that is still
                // unreachable gets a synthesized MRET_ERR_NOT_CONNECTED response.
                if (null != device && (device.isOff() || (device.isPushSupport() == false && device.getDormantTimeSec() > AppPrefs.getInstance().getListLimit()))) {
                    ValueResponse fReport = new ValueResponse();
                    fReport.setResCode(ResultCode.MRET_ERR_NOT_CONNECTED.getCode());
                    owner.activity.uiHandler.post(new ConnTestResultTask(owner, fReport, this.name, device, false, false, false));
                    return;
                }

                // A WAKEUP push is sent to the device's upId, then the thread waits 5 s to give
                // the device time to come online before connecting.
                if (device.isPushSupport()) {
                    workerCmd = new PushMessage(channel, AppPrefs.getInstance().getEncryptionKey(), MessageType.WAKEUP, TargetType.UPID, device.getUpId());
                    synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                        owner.activity.pageTasks[WorkType.FGWORK.getCode()] = workerCmd;
                    }

                    workerCmd.attach(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
                    workerCmd.execute();

                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }
                }

                // The connect goes through the broker address and port from AppPrefs, not through
                // the logged-in channel.
                workerCmd = new DualConnectTask(AppPrefs.getInstance().getBrokerAddress(), AppPrefs.getInstance().getBrokerPort(), device.getUpId(), device.isPushSupport());

                synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                    owner.activity.pageTasks[WorkType.FGWORK.getCode()] = workerCmd;
                }
                workerCmd.attach(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
                workerCmd.execute();

                IntValueResponse connectReport = (IntValueResponse) workerCmd.getResult();
                // The enabled, locked and visible flags of the connect result are passed to the UI
                // task.
                owner.activity.uiHandler.post(new ConnTestResultTask(owner, connectReport, this.name, device, connectReport.getEnabled(), connectReport.getLocked(), connectReport.getVisible())); // exit
                return;
            }

            // Reached only when the seed request fails; its response is reported with all flags
            // false.
            owner.activity.uiHandler.post(new ConnTestResultTask(owner, comp, this.name, device, false, false, false)); // exit
            return;

        } finally {
            channel.release();
            synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                owner.activity.pageTasks[WorkType.FGWORK.getCode()] = null;
            }
            owner.activity.postPageLoader(WorkType.FGWORK);
        }
    }
}

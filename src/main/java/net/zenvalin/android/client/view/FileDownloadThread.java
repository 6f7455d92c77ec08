/*
 * Background thread that logs in to the server again and then opens a device, posting each outcome
 * to the UI thread as a DeviceOpenTask. Over one TransferChannel it runs a chain of steps. A
 * SeedRequest gets a challenge, and a LoginCommand answers it with the stored credentials. A
 * ClientInfoTask runs when the app is not yet initialized. The device list is then refreshed, and
 * last a DeviceListRequest and/or a DeviceQueryRequest runs, depending on the device's state and
 * the cache. Each request is written into the activity's FGWORK slot of pageTasks under the
 * matching pageLocks entry before it executes, so the slot names the request in flight. The
 * finally block undoes this and posts the page loader.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.ClientInfoTask;
import net.zenvalin.android.clnt.command.DeviceListRequest;
import net.zenvalin.android.clnt.command.DeviceQueryRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;

/** background thread that logs in again and opens a device */
class FileDownloadThread extends Thread {
    /**
     * Adapter whose activity supplies the FGWORK lock, task slot and page creator, the UI handler
     * and the settings used by every step.
     */
    final UserDevListAdapter owner;

    /**
     * Path of the device to open, passed through TextUtil.nonNullOrDefault with an empty default
     * in the constructor.
     */
    private String remotePath = "";
    private String remoteName = "";
    /**
     * Device being opened. When it is null the DeviceListRequest step is skipped, and
     * DeviceOpenTask receives null for it.
     */
    private DeviceInfo transfer = null;

    FileDownloadThread(UserDevListAdapter owner, String remotePath, String remoteName, DeviceInfo transfer) {
        super();
        this.owner = owner;
        this.remotePath = TextUtil.nonNullOrDefault(remotePath, "", false);
        this.remoteName = TextUtil.nonNullOrDefault(remoteName, "", false);
        this.transfer = transfer;
    }

    @Override
    public void run() {
        // One channel carries every request of the chain, so the login state it sets up is shared
        // by the later device requests.
        final TransferChannel requestChannel = new TransferChannel();
        CancellableRequest req = null;
        BaseResponse result = null;

        try {
            requestChannel.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
            requestChannel.setSendBufferSize(32768);
            requestChannel.setReceiveBufferSize(32768);

            req = new SeedRequest(requestChannel);
            // The request is stored in the FGWORK slot under that slot's lock before it executes;
            // every later request in this method repeats the same three steps.
            synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                owner.activity.pageTasks[WorkType.FGWORK.getCode()] = req;
            }
            // The FGWORK page creator is handed to each request as its cancel checker.
            req.setCancelChecker(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
            req.execute();

            ValueResponse challengeResponse = (ValueResponse) req.getResponse();
            // Only a successful challenge continues. Any other code is posted with null path, name
            // and device by the outer else branch.
            if (ResultCode.MRET_SUCCESS.getCode() == challengeResponse.getResCode()) {
                String challengeText = TextUtil.nonNullOrDefault(challengeResponse.getStrValue(), "", false);

                // Logs in with the stored user id, password and encryption key, answering the
                // challenge text from the seed response.
                req = new LoginCommand(requestChannel, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey(), null, challengeText);
                synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                    owner.activity.pageTasks[WorkType.FGWORK.getCode()] = req;
                }
                req.setCancelChecker(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
                req.execute();

                AppStatusResponse loginResult = (AppStatusResponse) req.getResponse();
                if (ResultCode.MRET_SUCCESS.getCode() == loginResult.getResCode()) {
                    // Client info is fetched only while the app is not initialized. Only a success
                    // marks it initialized, so a failure is tried again on the next run, and the
                    // failure does not stop this sequence.
                    if (!owner.activity.getApp().isInitialized()) {
                        req = new ClientInfoTask(owner.activity, false);
                        synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                            owner.activity.pageTasks[WorkType.FGWORK.getCode()] = req;
                        }
                        req.setCancelChecker(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
                        req.execute();
                        result = (ValueResponse) req.getResponse();
                        if (ResultCode.MRET_SUCCESS == ResultCode.fromCode(result.getResCode())) {
                            owner.activity.getApp().markInitialized();
                        }
                    }
                } else {
                    // A failed login posts its own response with no path, name or device and
                    // returns. The finally block still clears the slot and posts the loader.
                    owner.activity.uiHandler.post(new DeviceOpenTask(owner, (BaseResponse)req.getResponse(), null, null, null));
                    return;
                }

                // The picture URL and date come from the login result and are saved before the
                // device list refresh.
                owner.activity.saveSetting(loginResult.getPicUrl(), loginResult.getPicDate());

                // Refreshes the activity's device list over the same logged-in channel, with the
                // FGWORK page creator passed as the last argument.
                owner.activity.refreshDeviceList(requestChannel, null, owner.activity.pageCreators[WorkType.FGWORK.getCode()]);

                // Three fields of the login result are stored as the user salt, the alternate
                // address and the main server name.
                AppPrefs.getInstance().setUserSalt(loginResult.getUrgentMsgId());
                AppPrefs.getInstance().setAltAddress(loginResult.getUrgentMsgUrl());
                AppPrefs.getInstance().setMainServerName(loginResult.getPostAction());

                // Because && binds tighter than ||, a device that is off always qualifies.
                // Otherwise it needs both no push support and a dormant time above the list limit.
                // With a limit of 300, a non-push device dormant 301 qualifies and one dormant 300
                // does not.
                if (null != this.transfer &&
                        (this.transfer.isOff() || !this.transfer.isPushSupport() && this.transfer.getDormantTimeSec() > AppPrefs.getInstance().getListLimit())) {
                    req = new DeviceListRequest(requestChannel, remotePath, false);
                    synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                        owner.activity.pageTasks[WorkType.FGWORK.getCode()] = req;
                    }
                    req.setCancelChecker(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
                    req.execute();

                    // The list result is posted before the cancel check, so even a canceled result
                    // reaches the UI. Only cancellation returns; any other code falls through to
                    // the cache check, which posts a second DeviceOpenTask.
                    owner.activity.uiHandler.post(new DeviceOpenTask(owner, (BaseResponse) req.getResponse(), remotePath, remoteName, this.transfer));
                    if (ResultCode.MRET_ERR_CANCELED.getCode() == ((BaseResponse)req.getResponse()).getResCode()) {
                        return;
                    }
                }

                //only fetch absent data from the server
                if (null == DeviceInfoCache.getInstance().getDevice(remotePath)) {
                    // A device missing from DeviceInfoCache is queried by path. Its response is
                    // posted and the method returns, skipping the final post.
                    req = new DeviceQueryRequest(requestChannel, AppPrefs.getInstance().getUserId(), remotePath);
                    synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                        owner.activity.pageTasks[WorkType.FGWORK.getCode()] = req;
                    }
                    req.setCancelChecker(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
                    req.execute();
                    owner.activity.uiHandler.post(new DeviceOpenTask(owner, (BaseResponse) req.getResponse(), remotePath, remoteName, this.transfer));
                    return;
                } else {
                    // A cached device needs no network call, so a success response is built
                    // locally and replaces any earlier result.
                    ValueResponse cachedResult = new ValueResponse();
                    cachedResult.setResCode(ResultCode.MRET_SUCCESS.getCode());
                    result = cachedResult;
                }

                // Reached only when the device was already cached.
                owner.activity.uiHandler.post(new DeviceOpenTask(owner, result, remotePath, remoteName, this.transfer));
            } else {
                // A failed challenge is posted as is, with no path, name or device.
                owner.activity.uiHandler.post(new DeviceOpenTask(owner, challengeResponse, null, null, null));
            }
        } finally {
            // Runs on every exit, including the early returns. The channel is released, the FGWORK
            // slot is cleared under its lock, and postPageLoader is told FGWORK finished.
            requestChannel.release();

            synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                owner.activity.pageTasks[WorkType.FGWORK.getCode()] = null;
            }
            owner.activity.postPageLoader(WorkType.FGWORK);
        }
    }
}

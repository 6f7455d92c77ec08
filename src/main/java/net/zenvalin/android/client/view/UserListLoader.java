/*
 * Runs the login sequence for the device list screen off the UI thread and reports a single result
 * back to it. Before each request runs, it is stored in the BGWORK_USERLIST task slot, so the page
 * can cancel whichever step is active. Each step checks the same cancel checker from pageCreators.
 * A successful login also saves settings, refreshes the device list and updates preferences before
 * the friend list is requested.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.ListShareFriendsCommand;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.service.SFLGCMIntentService;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Background thread that fetches the user's salt, logs in and loads the user list.
 */
class UserListLoader extends Thread {

    final UserDevListAdapter owner;

    UserListLoader(UserDevListAdapter owner) {
        super();
        this.owner = owner;
    }

    /**
     * Runs three requests in order over one channel: salt, login, then share friends. The first
     * non-success response, or the last response, is posted to UserListUpdater through uiHandler.
     * Only one UserListUpdater is posted per run.
     */
    public void run() {
        // A single channel carries every request in the sequence and is released in finally on
        // every path.
        TransferChannel ch0 = new TransferChannel();
        try {
            String userName = owner.activity.getApp().getLoginId();
            ch0.setRemoteAddress(owner.activity.getApp().getServerHost(), owner.activity.getApp().getServerPort());
            // Send and receive buffers are each set to 0x8000, that is 32768 bytes, before the
            // first request.
            ch0.setSendBufferSize(0x8000);
            ch0.setReceiveBufferSize(0x8000);

            // 1. get user's salt
            CancellableRequest cmd0 = new SeedRequest(ch0);
            // Publishing the command under the page lock lets the page cancel it. Each later step
            // overwrites the slot with its own command.
            synchronized (owner.activity.pageLocks[WorkType.BGWORK_USERLIST.getCode()]) {
                owner.activity.pageTasks[WorkType.BGWORK_USERLIST.getCode()] = cmd0;
            }
            cmd0.setCancelChecker(owner.activity.pageCreators[WorkType.BGWORK_USERLIST.getCode()]);
            cmd0.execute();

            // A null response, or one of another type, throws here, and the catch turns that into
            // a MRET_ERR_FAIL result.
            ValueResponse bm0 = (ValueResponse) cmd0.getResponse();
            if (ResultCode.MRET_SUCCESS.getCode() == bm0.getResCode()) {
                String userSalt1 = bm0.getStrValue();
                // A missing salt is passed to login as an empty string.
                String userSalt = TextUtil.nonNullOrDefault(userSalt1, "", false);

                // 2. login
                CancellableRequest cm1 = new LoginCommand(ch0, userName, owner.activity.getApp().getPassword(), owner.activity.getApp().getDeviceSecret(), AppPrefs.getDeviceId(owner.activity, userName), userSalt);
                synchronized (owner.activity.pageLocks[WorkType.BGWORK_USERLIST.getCode()]) {
                    owner.activity.pageTasks[WorkType.BGWORK_USERLIST.getCode()] = cm1;
                }
                cm1.setCancelChecker(owner.activity.pageCreators[WorkType.BGWORK_USERLIST.getCode()]);
                cm1.execute();
                AppStatusResponse bm1 = (AppStatusResponse) cm1.getResponse();
                if (ResultCode.MRET_SUCCESS.getCode() == bm1.getResCode()) {
                    owner.activity.saveSetting(bm1.getPicUrl(), bm1.getPicDate());
                    // The device list refresh reuses the logged-in channel and the same cancel
                    // checker before the friend list request.
                    owner.activity.refreshDeviceList(ch0, null, owner.activity.pageCreators[WorkType.BGWORK_USERLIST.getCode()]);

                    AppPrefs.getInstance().setUserSalt(bm1.getUrgentMsgId());
                    AppPrefs.getInstance().setAltAddress(bm1.getUrgentMsgUrl());
                    AppPrefs.getInstance().setMainServerName(bm1.getPostAction());

                    String displayName = bm1.getDispName();
                    // A null or empty display name leaves the stored nickname unchanged.
                    if ((displayName != null) && !displayName.isEmpty()) AppPrefs.getInstance().setNickName(bm1.getDispName());

                    // The message update service starts only when the login reports at least one
                    // pending device message.
                    if (bm1.getDevMsgCount() > 0) {
                        Intent fetchIntent = new Intent(owner.activity, SFLGCMIntentService.class);
                        fetchIntent.putExtra("SFLCOMMAND", "updatemsg:");
                        owner.activity.startService(fetchIntent);
                    }

                    // 3. list share friends
                    CancellableRequest cm2 = new ListShareFriendsCommand(ch0, owner.activity.getApp().getLoginId());
                    synchronized (owner.activity.pageLocks[WorkType.BGWORK_USERLIST.getCode()]) {
                        owner.activity.pageTasks[WorkType.BGWORK_USERLIST.getCode()] = cm2;
                    }
                    cm2.setCancelChecker(owner.activity.pageCreators[WorkType.BGWORK_USERLIST.getCode()]);
                    cm2.execute();
                    owner.activity.uiHandler.post(new UserListUpdater(owner, (BaseResponse) cm2.getResponse()));
                } else {
                    owner.activity.uiHandler.post(new UserListUpdater(owner, (BaseResponse) cm1.getResponse()));
                }
            } else {
                owner.activity.uiHandler.post(new UserListUpdater(owner, bm0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, whether a network error, a cast failure or a null response, becomes a
            // generic failure response, so the UI still receives one UserListUpdater.
            BaseResponse failResponse = new ValueResponse();
            failResponse.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            owner.activity.uiHandler.post(new UserListUpdater(owner, failResponse));
        } finally {
            ch0.release();
        }
    }

}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:

package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.ListShareFriendsCommand;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Log-on worker behind the device dialog: logs on to the account server and lists the users who
 * share with this one, reads the stored bookmark ids, then posts the dialog (connectionCallback)
 * with the options it was started with. A cancel (the activity listener) posts no dialog.
 */
class LogOnThread extends Thread {
    final SFLBaseLogOnActivity activity;
    private final String message;
    private final boolean hideChildren;
    private final boolean skipFirstChild;
    private final boolean expandFavorites;
    private final boolean expandDevices;

    LogOnThread(SFLBaseLogOnActivity activity, String message, boolean hideChildren, boolean skipFirstChild,
            boolean expandFavorites, boolean expandDevices) {
        super();
        this.activity = activity;
        this.message = TextUtil.nonNullOrDefault(message, "", false);
        this.hideChildren = hideChildren;
        this.skipFirstChild = skipFirstChild;
        this.expandFavorites = expandFavorites;
        this.expandDevices = expandDevices;
    }

    /**
     * Seed, login and share-friend requests run in order on one channel; the first failure ends
     * them and leaves the user list empty, so the dialog still offers the own devices and the
     * bookmarks.
     */
    @Override
    public void run() {
        List users = new ArrayList();
        TransferChannel channel = new TransferChannel();
        try {
            String userId = activity.getApp().getLoginId();
            channel.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());
            channel.setSendBufferSize(0x8000);
            channel.setReceiveBufferSize(0x8000);

            CancellableRequest seed = new SeedRequest(channel);
            seed.setCancelChecker(activity.getActivityListener());
            seed.execute();
            ValueResponse seedResponse = (ValueResponse) seed.getResponse();
            if (ResultCode.MRET_SUCCESS.getCode() == seedResponse.getResCode()) {
                String userSalt = TextUtil.nonNullOrDefault(seedResponse.getStrValue(), "", false);
                CancellableRequest login = new LoginCommand(channel, userId, activity.getApp().getPassword(),
                        activity.getApp().getDeviceSecret(), AppPrefs.getDeviceId(activity, userId), userSalt);
                login.setCancelChecker(activity.getActivityListener());
                login.execute();
                AppStatusResponse loginResponse = (AppStatusResponse) login.getResponse();
                if (ResultCode.MRET_SUCCESS.getCode() == loginResponse.getResCode()) {
                    CancellableRequest friends = new ListShareFriendsCommand(channel, userId);
                    friends.setCancelChecker(activity.getActivityListener());
                    friends.execute();
                    BaseResponse friendsResponse = (BaseResponse) friends.getResponse();
                    if (ResultCode.MRET_SUCCESS.getCode() == friendsResponse.getResCode()
                            && friendsResponse instanceof UserListResponse) {
                        List list = ((UserListResponse) friendsResponse).getUsers();
                        if (null != list) {
                            users = list;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // a failed step leaves the user list empty
            ex.printStackTrace();
        } finally {
            channel.release();
        }

        if (activity.getActivityListener().isCancelled3()) {
            activity.getHandler().post(new LogOnCancelRunnable(activity));
            return;
        }

        List favoriteIds = new ArrayList();
        StorageLocations.getInstance().listIds(favoriteIds, activity.getApp().getLoginId(), true, false);

        synchronized (activity.syncLock) {
            activity.connectionCallback.configure(message, hideChildren, skipFirstChild, expandFavorites,
                    expandDevices, favoriteIds, users);
        }
        activity.getHandler().post(activity.connectionCallback);
    }

    /** Ends a cancelled log-on on the UI thread. */
    static class LogOnCancelRunnable implements Runnable {
        final SFLBaseLogOnActivity activity;

        LogOnCancelRunnable(SFLBaseLogOnActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.onLogOnCancel();
        }
    }
}

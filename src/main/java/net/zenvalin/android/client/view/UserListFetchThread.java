/*
 * Fetches one page of users matching a search type and keyword on a worker thread. It opens a
 * channel and runs MediaUtils.requestFileUrl against the configured acenter host with the stored
 * credentials. On success it runs SearchUser for count users starting at start. The page is posted
 * to the activity's handler as a ShareListUpdater, and the channel is released afterwards.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.command.SearchType;
import net.zenvalin.android.clnt.command.SearchUser;
import net.zenvalin.android.clnt.command.CommandTask;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.UserInfo;
import net.zenvalin.response.UserListResponse;

class UserListFetchThread extends Thread {

    final SFLPickUserActivity activity;
    private int start = 0;
    private int count = 0;
    private SearchType searchType = SearchType.ID;
    private String keyword = "";
    
    
    UserListFetchThread(SFLPickUserActivity activity, int start, int count, SearchType searchType, String keyword) {
        super();
        this.activity = activity;
        this.start = start;
        this.count = count;
        this.searchType = searchType;
        this.keyword = keyword;
    }
    
    
    @Override
    public void run() {

        CommandTask serverSession = null;
        UserListResponse resInfo = null;
        List<UserInfo> users = null;

        TransferChannel chanAcenter = null;

        try {
            chanAcenter = new TransferChannel();

            ResultCode findResult = MediaUtils.requestFileUrl(chanAcenter, 
                                                              AppPrefs.getInstance().getAcenterHost(), 
                                                              AppPrefs.getInstance().getAcenterPort(), 
                                                              AppPrefs.getInstance().getUserId(),
                                                              AppPrefs.getInstance().getPassword(), 
                                                              null, activity.callback);

            if (ResultCode.MRET_SUCCESS == findResult) {

                // 검색 조건에 맞는 사용자들을 가져온다.
                serverSession = new SearchUser(chanAcenter, searchType, keyword, start, count);
                // The command is published under the activity lock so the activity can cancel it.
                // If the activity is already pending, the command is cancelled before it runs.
                synchronized (activity.lock) {
                    if (activity.pending) serverSession.cancel();
                    activity.serverSession = serverSession;
                }
                serverSession.execute();
                resInfo = (UserListResponse)serverSession.getResponse();
                // A non-success response leaves users null, yet the page is still posted as
                // MRET_SUCCESS with size 0 and the response's total count.
                if (ResultCode.MRET_SUCCESS.getCode() == resInfo.getResCode()) {
                    users = resInfo.getUsers();
                }
            }

            // 사용자 리스트를 담아서 핸들러에 전달하면 Activity에서 처리된다.
            activity.getHandler().post(
                new ShareListUpdater(activity, ResultCode.MRET_SUCCESS, start, users != null ? users.size() : 0, resInfo.getTotalCount(), users));

        } catch (Exception e) {
            // Any exception posts MRET_ERR_FAIL with the requested start, zero counts and no
            // users.
            activity.getHandler().post(new ShareListUpdater(activity, ResultCode.MRET_ERR_FAIL, start, 0, 0, null));
        } finally {
            // Runs after both success and failure, so the channel opened for this fetch is always
            // released.
            if (chanAcenter != null) chanAcenter.release();
        }
    }
}

/*
 * Worker thread that looks up one user id on the configured server with a GetUserInfoCommand and
 * posts a UserInfoResultTask on the activity's handler. The command takes a list, so the id is
 * wrapped in a single-element list. The request is published under activity.lock before execute so
 * it can be cancelled, and any exception posts a MRET_ERR_FAIL ValueResponse instead.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.GetUserInfoCommand;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;

/**
 * 사용자 정보를 요청하는 Worker Thread
 */
class UserInfoThread extends Thread
{
    private String id = "";

    final SFLRequestPWActivity activity;

    /**
     * 생성자.
     * UserId 를 기입한다.
     */
    UserInfoThread(SFLRequestPWActivity parent, String uid)
    {
        do
        {
            activity = parent;

            id = TextUtil.nonNullOrDefault(uid, "", true);
        }
        while(false);
    }

    @Override
    public void run()
    {
        ArrayList<String> l = new ArrayList<String>();

        TransferChannel rc = new TransferChannel();

        try
        {
            rc.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());

            l.add(id);

            CancellableRequest request = new GetUserInfoCommand(rc, l, null);
            // No retry.
            synchronized(activity.lock)
            {
                activity.request = request;
            }

            request.execute();

            activity.handler.post(new UserInfoResultTask(activity, request.getResponse(), id));
        }
        catch(Exception ex)
        {
            ValueResponse errorresp = new ValueResponse();
            errorresp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            ex.printStackTrace();

            activity.handler.post(new UserInfoResultTask(activity, errorresp, id));
        }
        finally
        {
            // Released on every path, after the result task has been posted.
            rc.release();
        }
    }
}

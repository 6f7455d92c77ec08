/*
 * Worker thread that sends a PasswordRequest for the given id and password to the configured
 * server and posts a RequestPWResultTask on the activity's handler. The request is stored in
 * activity.request under activity.lock before execute, which lets the cancel listener reach it.
 * Any exception is turned into a MRET_ERR_FAIL response instead.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.PasswordRequest;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;

/**
 * 비밀번호를 요청하는 Worker Thread
 */
class RequestPWThread extends Thread
{
    private String id = "";
    private String password = "";

    final SFLRequestPWActivity activity;

    /**
     * 생성자.
     * UserId 등을 기입한다.
     */
    RequestPWThread(SFLRequestPWActivity parent, String uid, String pw)
    {
        do
        {
            activity = parent;

            id = TextUtil.nonNullOrDefault(uid, "", true);
            password = TextUtil.nonNullOrDefault(pw, "", true);
        }
        while(false);
    }

    @Override
    public void run()
    {
        TransferChannel rc = new TransferChannel();

        try
        {
            rc.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());

            CancellableRequest request = new PasswordRequest(rc, id, password);

            // No retry.
            synchronized(activity.lock)
            {
                activity.request = request;
            }

            request.execute();

            // Only the id travels to the result task; the password stays in this thread.
            activity.handler.post(new RequestPWResultTask(activity, request.getResponse(), id));
        }
        catch(Exception ex)
        {
            ValueResponse errorresp = new ValueResponse();
            errorresp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            ex.printStackTrace();

            activity.handler.post(new RequestPWResultTask(activity, errorresp, id));
        }
        finally
        {
            // The channel is released after the result task is posted, on both the success and the
            // failure path.
            rc.release();
        }
    }
}

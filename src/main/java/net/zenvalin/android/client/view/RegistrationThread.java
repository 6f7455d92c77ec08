/*
 * Worker thread that sends an AddUserCommand to the configured server. It posts a
 * RegistrationResultTask on the activity's handler, carrying either the server response or a
 * MRET_ERR_FAIL response if any exception is thrown. The request is published in activity.request
 * under activity.lock before it executes, so the cancel listener can reach it while it is in
 * flight.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.AddUserCommand;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;

/**
 * 회원 가입을 요청하는 Worker Thread
 */
class RegistrationThread extends Thread
{
    private String loginId = "";
    private String password = "";
    private String email = "";
    private String nickname = "";

    final SFLRegistrationActivity activity;

    /**
     * 생성자.
     * UserId/Name 등을 기입한다.
     */
    RegistrationThread(SFLRegistrationActivity parent, String id, String pw, String em, String nick)
    {
        do
        {
            activity = parent;

            loginId = TextUtil.nonNullOrDefault(id, "", true);
            password = TextUtil.nonNullOrDefault(pw, "", true);
            email = TextUtil.nonNullOrDefault(em, "", true);
            nickname = TextUtil.nonNullOrDefault(nick, "", true);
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

            CancellableRequest request = new AddUserCommand(rc, loginId, password, email, nickname);

            // No retry.
            synchronized(activity.lock)
            {
                activity.request = request;
            }

            request.execute();

            // The password, not the email, is passed as the last argument, and
            // RegistrationResultTask saves that value with setPassword.
            activity.handler.post(new RegistrationResultTask(activity, request.getResponse(), loginId, password));
        }
        catch(Exception ex)
        {
            ValueResponse errorresp = new ValueResponse();
            errorresp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            ex.printStackTrace();

            activity.handler.post(new RegistrationResultTask(activity, errorresp, loginId, password));
        }
        finally
        {
            // The channel is released on every path, after the result task has been posted.
            rc.release();
        }
    }
}

/*
 * Changes the account password on the server through a fixed chain over one TransferChannel:
 * EncKeyRequest, SeedRequest, LoginCommand, then ModPasswdCommand. The key from the first reply is
 * worked with the stored current password and reused by login and by the change itself. The first
 * failing step ends the chain and its response is posted; only a successful change stores the new
 * password in AppPrefs.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.ModPasswdCommand;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/**
 * Runs the password change off the UI thread: a login handshake, then ModPasswdCommand. Every
 * outcome is posted through handler as a ModPasswordResultRunnable.
 */
class PasswordChangeThread extends Thread {
    final SFLSettingActivity activity;

    private String password = "";
    private Dialog dialog = null;

    PasswordChangeThread(SFLSettingActivity ac, String pw, Dialog dl) {
        super();
        activity = ac;
        password = TextUtil.nonNullOrDefault(pw, "", true);
        dialog = dl;
    }

    @Override
    public void run() {
        TransferChannel channel = null;
        CancellableRequest request = null;
        ValueResponse response = null;

        String userid = AppPrefs.getInstance().getUserId();
        String curpw = AppPrefs.getInstance().getPassword();

        // When the stored user id equals the app name no server call is made: a success response
        // is posted at once, with the default app name in the password slot.
        if (userid != null && userid.equals(AppPrefs.getAppName())) {
            response = new ValueResponse();
            response.setResCode(ResultCode.MRET_SUCCESS.getCode());
            activity.handler.post(new ModPasswordResultRunnable(activity, response,
                    AppPrefs.getDefaultAppName(), dialog));
            return;
        }

        // The channel is created outside the try so the finally block can release it on every
        // path, including the early returns.
        channel = new TransferChannel();
        try {
            channel.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());

            request = new EncKeyRequest(channel, userid);
            // Each request is published under taskLock before it runs, so the activity can reach the
            // one in flight.
            synchronized(activity.taskLock) {
                activity.taskManager = request;
            }
            request.execute();
            NameFilter reponse1 = request.getResponse();
            // A reply of any other type skips the whole chain and is posted unchanged by the else
            // branch.
            if (reponse1 instanceof PasswordKeyResponse) {
                PasswordKeyResponse ArrowLoginResponse = (PasswordKeyResponse) reponse1;
                if (ResultCode.MRET_SUCCESS.getCode() != ArrowLoginResponse.getResCode()) {
                    activity.handler.post(new ModPasswordResultRunnable(activity, reponse1, "", dialog));
                    return;
                }

                String keycode = null;
                String key = null;
                // The server's key is combined with the current stored password, and the hex
                // result is decoded into the string key that LoginCommand and ModPasswdCommand
                // both receive.
                keycode = TextUtil.cryptTextWithKey(ArrowLoginResponse.getEncKey(), curpw, false);
                key = new String(TextUtil.fromHexString(keycode));

                request = new SeedRequest(channel);
                synchronized(activity.taskLock) {
                    activity.taskManager = request;
                }
                request.execute();
                response = (ValueResponse) request.getResponse();

                if (ResultCode.MRET_SUCCESS.getCode() != response.getResCode()) {
                    activity.handler.post(new ModPasswordResultRunnable(activity, response, "", dialog));
                    return;
                }

                // The seed reply's string value is passed to LoginCommand as its mobile argument.
                String mobile = TextUtil.nonNullOrDefault(response.getStrValue(), "", false);
                request = new LoginCommand(channel, userid, curpw, key, null, mobile);
                synchronized(activity.taskLock) {
                    activity.taskManager = request;
                }
                request.execute();
                reponse1 = request.getResponse();

                // Login must return a BaseResponse with a success code; anything else, another
                // reply type included, is posted as the result.
                if (!(reponse1 instanceof BaseResponse) || ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse)reponse1).getResCode()) {
                    activity.handler.post(new ModPasswordResultRunnable(activity, reponse1, "", dialog));
                    return;
                }

                request = new ModPasswdCommand(channel, password, key);

                synchronized(activity.taskLock) {
                    activity.taskManager = request;
                }
                request.execute();
                reponse1 = request.getResponse();
                // Only a successful change updates the stored password and resets the notifier
                // count and timestamp to 0.
                if (ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse)reponse1).getResCode()) {
                    AppPrefs.getInstance().setPassword(password);
                    AppPrefs.getInstance().getNotifier().setCount(0);
                    AppPrefs.getInstance().getNotifier().setTimestamp(0L);
                }
                // The new password is passed along whatever the result code, so the result
                // runnable receives it on failure too.
                activity.handler.post(
                        new ModPasswordResultRunnable(activity, reponse1, password, dialog));
            }
            else {
                activity.handler.post(new ModPasswordResultRunnable(activity, reponse1, "", dialog));
            }
        }
        catch(Exception ex1) {
            // Any exception, such as a failed cast of a reply, is reported as MRET_ERR_FAIL with
            // an empty password.
            response = new ValueResponse();
            response.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            ex1.printStackTrace();
            activity.handler.post(new ModPasswordResultRunnable(activity, response, "", dialog));
        }
        finally {
            channel.release();
        }
    }
}

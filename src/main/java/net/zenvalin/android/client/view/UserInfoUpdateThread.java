/*
 * Updates the account name and email on the server. It opens one TransferChannel and runs
 * EncKeyRequest, SeedRequest and LoginCommand to sign in with the stored user id and password,
 * then sends ModUserCommand. Each step's reply is checked before the next one runs. Whatever ends
 * the chain is posted to the activity handler as a UserInfoUpdateResult.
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
import net.zenvalin.android.clnt.command.ModUserCommand;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class UserInfoUpdateThread extends Thread {
    final SFLSettingActivity activity;

    private String name = "";
    private String email = "";
    private Dialog dialog = null;

    UserInfoUpdateThread(SFLSettingActivity ac, String nm, String eml, Dialog dl) {
        super();
        activity = ac;
        name = TextUtil.nonNullOrDefault(nm, "", false);
        email = TextUtil.nonNullOrDefault(eml, "", false);
        dialog = dl;
    }

    @Override
    public void run() {
        TransferChannel channel = null;
        CancellableRequest request = null;
        ValueResponse response = null;

        String userid = AppPrefs.getInstance().getUserId();
        String curpw = AppPrefs.getInstance().getPassword();
        // For a user id equal to the app name the server is skipped and success is posted
        // directly; the new name and email are not sent anywhere.
        if (userid != null && userid.equals(AppPrefs.getAppName())) {
            response = new ValueResponse();
            response.setResCode(ResultCode.MRET_SUCCESS.getCode());
            activity.handler.post(new UserInfoUpdateResult(activity, response, dialog));
            return;
        }

        // Created outside the try so that finally releases it after every path, early returns
        // included.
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
            // Any reply type other than PasswordKeyResponse goes straight to the else branch and
            // is posted unchanged.
            if (reponse1 instanceof PasswordKeyResponse) {
                PasswordKeyResponse ArrowLoginResponse = (PasswordKeyResponse) reponse1;
                if (ResultCode.MRET_SUCCESS.getCode() != ArrowLoginResponse.getResCode()) {
                    activity.handler.post(new UserInfoUpdateResult(activity, reponse1, dialog));
                    return;
                }

                String keycode = null;
                String key = null;
                // The server's key is combined with the current stored password, and the hex
                // result is decoded into the key that LoginCommand needs.
                keycode = TextUtil.cryptTextWithKey(ArrowLoginResponse.getEncKey(), curpw, false);
                key = new String(TextUtil.fromHexString(keycode));

                request = new SeedRequest(channel);
                synchronized(activity.taskLock) {
                    activity.taskManager = request;
                }
                request.execute();
                // A reply that is not a ValueResponse makes this cast throw, and the catch then
                // posts MRET_ERR_FAIL.
                response = (ValueResponse) request.getResponse();

                if (ResultCode.MRET_SUCCESS.getCode() != response.getResCode()) {
                    activity.handler.post(new UserInfoUpdateResult(activity, response, dialog));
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

                // Login must return a success BaseResponse; any other reply is posted as the
                // result, and ModUserCommand is not sent.
                if (!(reponse1 instanceof BaseResponse) || ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse)reponse1).getResCode()) {
                    activity.handler.post(new UserInfoUpdateResult(activity, reponse1, dialog));
                    return;
                }

                // The update is addressed by the app's login id, not by the stored user id used to
                // log in.
                request = new ModUserCommand(channel, activity.getApp().getLoginId(),
                        name, email);

                synchronized(activity.taskLock) {
                    activity.taskManager = request;
                }
                request.execute();
                reponse1 = request.getResponse();
                // The ModUserCommand reply is posted whatever its code; UserInfoUpdateResult
                // decides between success and failure.
                activity.handler.post(new UserInfoUpdateResult(activity, reponse1, dialog));
            }
            else {
                activity.handler.post(new UserInfoUpdateResult(activity, reponse1, dialog));
            }
        }
        catch(Exception ex1) {
            // Any exception becomes a fresh MRET_ERR_FAIL response, so the user still sees a
            // failure alert.
            response = new ValueResponse();
            response.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            ex1.printStackTrace();
            activity.handler.post(new UserInfoUpdateResult(activity, response, dialog));
        }
        finally {
            channel.release();
        }
    }
}

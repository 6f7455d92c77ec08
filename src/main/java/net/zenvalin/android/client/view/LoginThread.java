/*
 * Background thread that signs a user in and reports the outcome to the UI thread through a
 * LoginResultRunnable. Over one TransferChannel to the app's server, it requests an encryption key
 * for the user id and derives a device secret from that key and the password. It then gets a
 * challenge with a SeedRequest and sends a LoginCommand answering it. Each request is stored in
 * the activity's sessionHelper under the activity lock before it executes, so LoginCancelListener
 * can cancel whichever step is running. Every path ends by posting a result, and the channel is
 * released in all cases.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.NameFilter;

/** login processor thread */
class LoginThread extends Thread {
    /**
     * Activity whose lock, sessionHelper, server settings and UI handler the steps use.
     */
    final ZenvaLinActivity activity;

    /** account name */
    private String userId = "";

    /** account password */
    private String password = "";

    LoginThread(ZenvaLinActivity activity, String userId, String password) {
        super();
        this.activity = activity;
        this.userId = TextUtil.nonNullOrDefault(userId, "", true);
        this.password = TextUtil.nonNullOrDefault(password, "", true);
    }

    @Override
    public void run() {
        final TransferChannel requestChannel = new TransferChannel();
        CancellableRequest req = null;
        NameFilter result = null;

        try {
            // The server host and port come from the app, not from AppPrefs.
            requestChannel.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());

            // First step: request the encryption key for this user id.
            req = new EncKeyRequest(requestChannel, userId);
            //put new request reference into registry
            synchronized (activity.lock) {
                activity.sessionHelper = req;
            }
            req.execute();

            result = req.getResponse();
            // A response that is not a PasswordKeyResponse, null included, is posted as is.
            // LoginResultRunnable then turns non-BaseResponse values into an invalid-message
            // error.
            if (result instanceof PasswordKeyResponse) {
                PasswordKeyResponse keyResponse = (PasswordKeyResponse) result;
                // A key response with a failure code ends the login here, and its code decides the
                // message shown.
                if (ResultCode.MRET_SUCCESS.getCode() != keyResponse.getResCode()) {
                    activity.uiHandler.post(new LoginResultRunnable(activity, result, ""));
                    return;
                }

                // The password is encrypted with the server's key. The hex result is decoded to
                // bytes and read back as a String in the platform default charset.
                String deviceSecret = TextUtil.cryptTextWithKey(keyResponse.getEncKey(), password, false);
                deviceSecret = new String(TextUtil.fromHexString(deviceSecret));

                req = new SeedRequest(requestChannel);
                //put new request reference into registry
                synchronized (activity.lock) {
                    activity.sessionHelper = req;
                }
                req.execute();

                ValueResponse challengeResponse = (ValueResponse) req.getResponse();
                // If the challenge fails, req is still the SeedRequest, and its failed response
                // is posted with deviceSecret. That secret is only kept on success.
                if (ResultCode.MRET_SUCCESS.getCode() == challengeResponse.getResCode()) {
                    String challengeText = TextUtil.nonNullOrDefault(challengeResponse.getStrValue(), "", false);

                    // Sends the user id, the password, the derived device secret and the challenge
                    // text together.
                    req = new LoginCommand(requestChannel, userId, password, deviceSecret, null, challengeText);
                    //put new request reference into registry
                    synchronized (activity.lock) {
                        activity.sessionHelper = req;
                    }
                    req.execute();
                }

                activity.uiHandler.post(new LoginResultRunnable(activity, req.getResponse(), deviceSecret));
            } else {
                activity.uiHandler.post(new LoginResultRunnable(activity, result, ""));
            }
        } catch (Exception ex) {
            // Any exception, from the network or from a cast such as a seed response that is not a
            // ValueResponse, becomes a generic failure result with no device secret.
            ValueResponse errorResult = new ValueResponse();
            errorResult.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            ex.printStackTrace();
            activity.uiHandler.post(new LoginResultRunnable(activity, errorResult, ""));
        } finally {
            // Runs after whichever result was posted, including the early return after a failed
            // key request.
            requestChannel.release();
        }
    }
}

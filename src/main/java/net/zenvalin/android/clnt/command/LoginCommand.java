/*
 * Sends a login request to the AppPrefs host and port, with the password encrypted and an optional
 * encrypted device id, and reports an AppStatusResponse. The two constructors differ only in the
 * SDK flag, which the first fixes to false. A caller's channel is acquired and reused, otherwise a
 * new one is created, and the field is cleared on release.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class LoginCommand extends CommandTask {
    private TransferChannel connection = null;
    private String userName = "";
    private String password = "";
    /**
     * deviceSecret is the key for both the password encryption and the device id encryption.
     */
    private String deviceSecret = "";
    private String host = AppPrefs.getInstance().getAcenterHost();
    private String deviceId = "";
    private String deviceName = "";
    private int port = AppPrefs.getInstance().getAcenterPort();

    private boolean sdkLogin = false;

    public LoginCommand(TransferChannel conn, String user, String pwd, String accountPassword, String deviceID, String deviceNM) {
        userName = TextUtil.nonNullOrDefault(user, "", false);
        password = TextUtil.nonNullOrDefault(pwd, "", false);
        deviceSecret = TextUtil.nonNullOrDefault(accountPassword, "", false);
        sdkLogin = false;
        // A null device id or name keeps the empty default; any other string, including an empty
        // one, is kept as given.
        if (null != deviceID) {
            deviceId = deviceID;
        }
        if (null != deviceNM) {
            deviceName = deviceNM;
        }
        connection = conn;
    }

    public LoginCommand(TransferChannel conn, String user, String pwd, String accountPassword,
                        boolean isSdk, String deviceID, String deviceNM) {
        userName = TextUtil.nonNullOrDefault(user, "", false);
        password = TextUtil.nonNullOrDefault(pwd, "", false);
        deviceSecret = TextUtil.nonNullOrDefault(accountPassword, "", false);
        sdkLogin = isSdk;
        if (null != deviceID) {
            deviceId = deviceID;
        }
        if (null != deviceNM) {
            deviceName = deviceNM;
        }
        connection = conn;
    }

    @Override
    public String buildRequest() {
        StringBuffer result = new StringBuffer();
        result.append("login").append('\n');
        // The password is encrypted with deviceSecret and deviceName, then followed by a tab and
        // "sd" on the same line.
        result.append(TextUtil.escapeControlChars(userName)).append("\n").append(TextUtil.cryptString(password, deviceSecret, deviceName, true));
        result.append("\t").append("sd");
        // App logins add a type line and SDK logins omit it. Example: a non-SDK login with an
        // empty device id gives "login\n<user>\n<encrypted>\tsd\ntype\tapp" and no devid line.
        if (!sdkLogin) {
            result.append("\n").append("type").append('\t').append("app");
        }
        // deviceId is never null after construction, so only the empty check decides whether a
        // devid line is sent.
        if (null != deviceId && !deviceId.isEmpty()) {
            result.append("\n").append("devid").append('\t').append(TextUtil.cryptTextWithKey(deviceId, deviceSecret, true));
        }
        return result.toString();
    }

    @Override
    protected void releaseConnection(TransferChannel conn) {
        if (connection == conn) {
            connection.release();
            connection = null;
        } else {
            conn.release();
        }
    }

    @Override
    protected TransferChannel openConnection() {
        if (null == connection) {
            connection = new TransferChannel();
            connection.setRemoteAddress(host, port);
        } else {
            connection.acquire();
        }
        return connection;
    }

    @Override
    protected BaseResponse createResponse() {
        return new AppStatusResponse();
    }
}

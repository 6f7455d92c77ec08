/*
 * Sends a logdevoff request for a device, carrying its secret and auth token, each encrypted with
 * the password hint, and reports a ValueResponse. openConnection acquires the caller's channel or
 * creates one to the AppPrefs host and port. releaseConnection clears the field after releasing,
 * so a later open makes a new channel.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class LogDevOffCommand extends CommandTask {
    private TransferChannel connection = null;
    private String deviceId = "";
    private String secret = "";
    private String token = "";
    private String salt = "";
    private String host = AppPrefs.getInstance().getAcenterHost();
    private int port = AppPrefs.getInstance().getAcenterPort();

    public LogDevOffCommand(TransferChannel conn, String accoutDeviceID, String accoutSecret, String authToken, String passwordHint) {
        // All three timeouts are set to 7000 ms before any field is filled.
        initTimeouts();
        deviceId = TextUtil.nonNullOrDefault(accoutDeviceID, "", false);
        secret = TextUtil.nonNullOrDefault(accoutSecret, "", false);
        token = TextUtil.nonNullOrDefault(authToken, "", false);
        salt = TextUtil.nonNullOrDefault(passwordHint, "", false);
        connection = conn;
    }

    private void initTimeouts() {
        setConnectTimeout(7000);
        setIoTimeout(7000);
        setSendTimeout(7000);
    }

    @Override
    public String buildRequest() {
        StringBuffer result = new StringBuffer();
        result.append("logdevoff").append('\n');
        // The request layout is "logdevoff\n<escaped device id>\n<encrypted secret>\n<encrypted
        // token>".
        result.append(TextUtil.escapeControlChars(deviceId));
        // The salt is the key for both encryptions. The constructor turned null inputs into empty
        // strings, so cryptTextWithKey always gets non-null text and key.
        result.append("\n").append(TextUtil.cryptTextWithKey(secret, salt, true));
        result.append("\n").append(TextUtil.cryptTextWithKey(token, salt, true));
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
        return new ValueResponse();
    }
}

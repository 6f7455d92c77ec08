/*
 * Builds the getupid request for an account and reports an AccountInfoResponse, using a
 * TransferChannel supplied by the caller. The request carries the account id, the escaped device
 * id, a phone device type, optional capabilities and version codes. run stops early with an
 * invalid-device result when the caller's device id equals AppPrefs.getAppName(); otherwise it
 * defers to CommandTask.run.
 */
package net.zenvalin.android.clnt.command;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.AccountInfoResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class GetUpidCommand extends CommandTask {
    private boolean mobileConnectable = true;
    private TransferChannel connection = null;
    private String upid = "";
    private String deviceId = "";
    private boolean messenger = false;

    private String invalidDeviceId = null;
    /**
     * No setters change the two version codes, so both lines are always sent; a negative value
     * would leave its line out.
     */
    private int verCode = 13;
    private int protoVerCode = 3;

    public GetUpidCommand(TransferChannel conn, String accountUpid, String accoutDeviceID, String callerDeviceId) {
        connection = conn;
        upid = TextUtil.nonNullOrDefault(accountUpid, "", false);
        deviceId = TextUtil.nonNullOrDefault(accoutDeviceID, "", false);
        invalidDeviceId = callerDeviceId;
    }

    @Override
    public String buildRequest() {
        StringBuffer result = new StringBuffer();
        result.append("getupid").append('\n');
        // upid is appended raw while deviceId is escaped. Example: upid "U1", device "D1" and the
        // default flags give
        // "getupid\nU1\nD1\ndevtype\tphone\ncapability\tmobileconnectable\nvercode\t13\nprotovercode\t3".
        result.append(upid);
        result.append("\n").append(TextUtil.escapeControlChars(deviceId));
        result.append("\n").append("devtype").append('\t').append("phone");

        if (messenger) {
            result.append("\n").append("capability").append('\t').append("messenger");
        }
        if (mobileConnectable) {
            result.append("\n").append("capability").append('\t').append("mobileconnectable");
        }

        if (verCode >= 0) {
            result.append("\n").append("vercode").append('\t').append(String.valueOf(verCode));
        }
        if (protoVerCode >= 0) {
            result.append("\n").append("protovercode").append('\t').append(String.valueOf(protoVerCode));
        }
        return result.toString();
    }

    @Override
    protected void releaseConnection(TransferChannel conn) {
        // Releasing the shared channel also clears the field, so a later openConnection returns
        // null instead of acquiring it again.
        if (connection == conn) {
            connection.release();
            connection = null;
        } else {
            conn.release();
        }
    }

    public void setMessenger(boolean canMessenger) {
        messenger = canMessenger;
    }

    public void setMobileConnectable(boolean value) {
        mobileConnectable = value;
    }

    @Override
    protected TransferChannel openConnection() {
        if (null != connection) {
            // Each open acquires the shared channel once, and releaseConnection balances that
            // acquire.
            connection.acquire();
        }
        return connection;
    }

    @Override
    protected void run() {
        // The check runs before super.run, so no connection is opened for a rejected caller.
        if (null != invalidDeviceId && invalidDeviceId.equals(AppPrefs.getAppName())) {
            BaseResponse omsg = createResponse();
            omsg.setResCode(ResultCode.MRET_ERR_INVALID_DEVICE.getCode());
            handleResponse(omsg);
            return;
        }
        super.run();
    }

    @Override
    protected BaseResponse createResponse() {
        return new AccountInfoResponse();
    }
}

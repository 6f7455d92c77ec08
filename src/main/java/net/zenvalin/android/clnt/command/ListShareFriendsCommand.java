/*
 * Sends a lsshfriend request for one user name and reports a UserListResponse. openConnection
 * acquires and reuses the caller's channel, or creates a new one to the host and port from
 * AppPrefs. releaseConnection clears the field after releasing the channel, so the next open
 * builds a fresh one.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class ListShareFriendsCommand extends CommandTask {
    private TransferChannel connection = null;
    private String userName = "";
    /**
     * Host and port are read once, when the object is built, not when the connection opens.
     */
    private String host = AppPrefs.getInstance().getAcenterHost();
    private int port = AppPrefs.getInstance().getAcenterPort();

    public ListShareFriendsCommand(TransferChannel conn, String user) {
        userName = TextUtil.nonNullOrDefault(user, "", false);
        connection = conn;
    }

    @Override
    public String buildRequest() {
        StringBuffer result = new StringBuffer();
        result.append("lsshfriend").append('\n');
        result.append(TextUtil.escapeControlChars(userName));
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
        return new UserListResponse();
    }
}

/*
 * Builds a getuserinfo request listing user ids, one per line, and reports a UserListResponse over
 * a channel the caller supplies, which is acquired on open and cleared on release.
 */
package net.zenvalin.android.clnt.command;

import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.UserInfo;

public class GetUserInfoCommand extends CommandTask {
    private TransferChannel connection = null;
    /**
     * These are raw lists: buildRequest casts userNames elements to String and users elements to
     * UserInfo, so an element of any other type throws ClassCastException.
     */
    private List userNames = null;
    private List users = null;

    public GetUserInfoCommand(TransferChannel conn, List friendNames, List friends) {
        connection = conn;
        userNames = friendNames;
        users = friends;
    }

    @Override
    public String buildRequest() {
        StringBuffer result = new StringBuffer();
        result.append("getuserinfo");

        // users wins when both lists are set, and empty ids are skipped. Example: names ["a", "",
        // "b"] with users null give "getuserinfo\na\nb"; with both lists null the request is just
        // "getuserinfo".
        if (null != users) {
            for (UserInfo u : (List<UserInfo>) users) {
                if (!u.getUserId().isEmpty()) {
                    result.append("\n").append(TextUtil.escapeControlChars(u.getUserId()));
                }
            }
        } else if (null != userNames) {
            for (String u : (List<String>) userNames) {
                if (!u.isEmpty()) {
                    result.append("\n").append(TextUtil.escapeControlChars(u));
                }
            }
        }
        return result.toString();
    }

    @Override
    protected void releaseConnection(TransferChannel conn) {
        // A null channel, such as the one returned after the shared channel was released, is
        // ignored.
        if (null == conn) {
            return;
        }
        if (connection == conn) {
            connection.release();
            connection = null;
        } else {
            conn.release();
        }
    }

    @Override
    protected TransferChannel openConnection() {
        if (null != connection) {
            connection.acquire();
        }
        return connection;
    }

    @Override
    protected BaseResponse createResponse() {
        return new UserListResponse();
    }
}

/*
 * Builds an "rmfriend" request with the friend's name and id, each escaped and replaced by a tab
 * when empty, followed by any non-empty extra lines. The request is sent over a held
 * TransferChannel, which openConnection() creates on first use and acquires again on later uses.
 * releaseConnection() drops the held channel after releasing it, so the next open creates a new
 * one.
 */
package net.zenvalin.android.clnt.command;

import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class RemoveFriend extends CommandTask {
    private TransferChannel connection = null;
    private String friendName = "";
    private String friendId = "";
    /**
     * Raw list treated as strings in buildRequest(); null means no extra lines.
     */
    private List extraLines = null;

    public RemoveFriend(TransferChannel connection, String friendName, String friendId, List extraLines) {
        this.friendName = TextUtil.nonNullOrDefault(friendName, "", false);
        this.friendId = TextUtil.nonNullOrDefault(friendId, "", false);
        this.extraLines = extraLines;
        this.connection = connection;
    }

    @Override
    public String buildRequest() {
        final StringBuffer sb = new StringBuffer();
        sb.append("rmfriend").append("\n");
        sb.append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(this.friendName), "\t"));
        sb.append("\n")
          .append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(this.friendId), "\t"));

        if(null != extraLines) {
            for(String extra : (List<String>)extraLines) {
                // Null and empty extras are skipped; the rest are appended escaped.
                if((null != extra) && (!extra.isEmpty())) {
                    sb.append("\n").append(TextUtil.escapeControlChars(extra));
                }
            }
        }

        return sb.toString();
    }

    @Override
    protected void releaseConnection(TransferChannel connection) {
        // Releasing the held channel also clears the field, so a later openConnection() builds a
        // new channel rather than acquiring a released one. Any other channel is just released.
        if (this.connection == connection) {
            this.connection.release();
            this.connection = null;
        } else {
            connection.release();
        }
    }

    @Override
    protected TransferChannel openConnection() {
        // Creates a channel when none is held; otherwise the held one is acquired again.
        if (null == this.connection) {
            this.connection = new TransferChannel();
        } else {
            this.connection.acquire();
        }
        return this.connection;
    }

    @Override
    protected BaseResponse createResponse() {
        return new ValueResponse();
    }
}

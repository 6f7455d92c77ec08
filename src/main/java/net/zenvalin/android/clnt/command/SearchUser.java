/*
 * Builds a "searchuser" request: a line naming the search kind ("name" or "id", or a tab
 * otherwise), the escaped keyword, then optional offset and limit lines. It runs only on the
 * channel passed in, since openConnection() never creates one. releaseConnection() clears the held
 * channel after releasing it, so a second open returns null.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class SearchUser extends CommandTask {
    private TransferChannel connection = null;
    private SearchType searchType = SearchType.NAME;
    private String keyword = "";
    /**
     * Offset and limit of -1 leave their lines out of the request.
     */
    private int offset = -1;
    private int limit  = -1;

    public SearchUser(TransferChannel connection, SearchType searchType, String keyword, int offset, int limit) {
        this.connection = connection;
        this.searchType = searchType;
        this.keyword = keyword;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public String buildRequest() {
        final StringBuffer sb = new StringBuffer();
        sb.append("searchuser").append("\n");
        if(SearchType.NAME == this.searchType) {
            sb.append("name").append("\n");
        } else if(SearchType.ID == this.searchType) {
            sb.append("id").append("\n");
        } else {
            sb.append("\t").append("\n");
        }
        sb.append(TextUtil.escapeControlChars(this.keyword));
        // Limit is written only after an offset, so offset 0 with limit 20 adds "\n0\n20", while
        // offset -1 with limit 20 adds nothing.
        if(offset >= 0) {
            sb.append("\n").append(String.valueOf(offset));
            if(limit >= 0) {
                sb.append("\n").append(String.valueOf(limit));
            }
        }
        return sb.toString();
    }

    @Override
    protected void releaseConnection(TransferChannel connection) {
        // A null connection, as returned by openConnection() when none is held, is ignored here.
        if(null != connection) {
            if (this.connection == connection) {
                this.connection.release();
                this.connection = null;
            } else {
                connection.release();
            }
        }
    }

    @Override
    protected TransferChannel openConnection() {
        // With no held channel this returns null instead of creating one.
        if (null != this.connection) {
            this.connection.acquire();
        }
        return this.connection;
    }

    @Override
    protected BaseResponse createResponse() {
        return new UserListResponse();
    }
}

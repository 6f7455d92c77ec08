/*
 * Builds the lsdir command that asks a device for one page of a directory listing, sorted and
 * optionally filtered, and reports a DirectoryListResponse. Sending the command is left to
 * SocketCommand.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.SortOrder;

public class ListDirCommand extends SocketCommand {
    private String path = "";
    private int startIndex = 0;
    private int count = 0;
    /**
     * This field must not be null, because buildCommand calls getLabel on it.
     */
    private SortOrder sortType = SortOrder.SortNone;
    private boolean ascending = true;
    private boolean skipHidden = false;
    private int waitId = 0;
    private String filter = "";

    public ListDirCommand(FileTransferChannel connection, String path, int start, int num,
                          SortOrder sortType, boolean asc, boolean skipHiddenSet) {
        super(connection);
        this.path = TextUtil.nonNullOrDefault(path, "", true);
        this.startIndex = start;
        this.count = num;
        setVerifyReply(true);
        this.sortType = sortType;
        this.ascending = asc;
        this.skipHidden = skipHiddenSet;
    }

    @Override
    public String buildCommand() {
        StringBuffer result = new StringBuffer();
        result.append("lsdir").append('\n');
        result.append(sortType.getLabel()).append("\t").append(ascending ? "asc" : "desc").append('\n');
        // The path and its options share one line, separated by a tab, and each option ends in
        // ';'. Example: sort label L, ascending, path "/a", skipHidden, start 0 and count 50 give
        // "lsdir\nL\tasc\n/a\tskiphidden;\n0\n50".
        result.append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(path)), "")).append("\t");
        if (skipHidden) {
            result.append("skiphidden").append(';');
        }
        if (waitId > 0) {
            result.append("waitid").append(':').append(String.valueOf(waitId)).append(';');
        }
        // The filter text is sent unescaped.
        if (!filter.isEmpty()) {
            result.append("filter").append(':').append(filter).append(';');
        }
        // A negative start leaves out both paging lines; a negative count leaves out only the
        // count line.
        if (startIndex >= 0) {
            result.append('\n').append(String.valueOf(startIndex));
            if (count >= 0) {
                result.append('\n').append(String.valueOf(count));
            }
        }
        return result.toString();
    }

    public void setFilter(String value) {
        filter = TextUtil.nonNullOrDefault(value, "", false);
    }

    @Override
    protected BaseResponse createResponse() {
        return new DirectoryListResponse();
    }
}

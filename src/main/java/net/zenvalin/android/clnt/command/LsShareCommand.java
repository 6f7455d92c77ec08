/*
 * Builds the "lsshare" request for a path within a named share, with optional count and depth
 * limits. It sends the request over the FileTransferChannel handed to SocketCommand and reads the
 * reply as a UserListResponse.
 */
package net.zenvalin.android.clnt.command;

import static app.archive.TextUtil.defaultIfEmpty;
import static app.archive.TextUtil.escapeControlChars;
import static app.archive.TextUtil.nonNullOrDefault;
import static app.archive.TextUtil.toUnixSeparators;

import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

public class LsShareCommand extends SocketCommand
{
    private String path = "";
    private String shareName = "";
    private int maxCount = -1;
    private int maxDepth = -1;

    // constructor
    public LsShareCommand(FileTransferChannel connection, String path, String shareName, int maxCount, int maxDepth)
    {
        super(connection);
        this.path = nonNullOrDefault(path, "", true);
        // shareName is stored as given, unlike path, which goes through nonNullOrDefault.
        this.shareName = shareName;
        this.maxCount = maxCount;
        this.maxDepth = maxDepth;
    }

    @Override
    public String buildCommand()
    {
        StringBuffer command = new StringBuffer();

        command.append("lsshare\n")
                .append(defaultIfEmpty(escapeControlChars(toUnixSeparators(this.path)),"\t"))
                .append("\n")
                .append(defaultIfEmpty(escapeControlChars(this.shareName),"\t"));

        // The limits are positional, so maxDepth is sent only after a non-negative maxCount.
        // maxCount 50 with maxDepth 2 adds "\n50\n2", and maxCount 50 with maxDepth -1 adds
        // "\n50". maxCount -1 drops both, even if maxDepth is 3.
        if (this.maxCount >= 0) {
            command.append("\n").append(String.valueOf(this.maxCount));
            if (this.maxDepth >= 0) {
                command.append("\n").append(String.valueOf(this.maxDepth));
            }
        }
        return command.toString();
    }

    @Override
    protected BaseResponse createResponse()
    {
        return new UserListResponse();
    }
}

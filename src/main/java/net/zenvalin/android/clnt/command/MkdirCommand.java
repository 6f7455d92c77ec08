/*
 * Builds the "mkdir" request for a path, with an optional recursive flag. It sends the request
 * over the FileTransferChannel handed to SocketCommand and reads the reply as a ValueResponse.
 */
package net.zenvalin.android.clnt.command;

import static app.archive.TextUtil.escapeControlChars;
import static app.archive.TextUtil.nonNullOrDefault;
import static app.archive.TextUtil.toUnixSeparators;

import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

public class MkdirCommand extends SocketCommand
{
    private String  path  = "";
    private boolean recursive = false;


    // constructor
    public MkdirCommand(FileTransferChannel connection, String path, boolean rec)
    {
        super(connection);
        this.path = nonNullOrDefault(path, "", true);
        this.recursive = rec;
        setVerifyReply(true);
    }

    @Override
    public String buildCommand()
    {
        StringBuffer command = new StringBuffer();
        // For path "/a/b" with rec true, the text is "mkdir\n/a/b\nrecursive". Unlike lsshare, no
        // defaultIfEmpty tab fallback is applied to the path.
        command.append("mkdir\n")
                .append(escapeControlChars(toUnixSeparators(this.path)));
        if (recursive) {
            command.append("\nrecursive");
        }
        return command.toString();
    }

    @Override
    protected BaseResponse createResponse()
    {
        return new ValueResponse();
    }
}

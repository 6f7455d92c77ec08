/*
 * Builds an "rmshare" command for a path and a user string. The path line carries a tab and then
 * "recursive" or nothing. A users line follows. The three-argument constructor leaves recursive
 * false, and both store the user string as given.
 */
package net.zenvalin.android.clnt.command;

public class RemoveShareCommand extends SocketCommand {
  private String path = "";
  private boolean recursive = false;
  private String users = "";

  public RemoveShareCommand(net.zenvalin.http.FileTransferChannel connection, String foldername, String user) {
    super(connection);
    path = app.archive.TextUtil.nonNullOrDefault(foldername, "", true);
    users = user;
  }

  public RemoveShareCommand(net.zenvalin.http.FileTransferChannel connection, String foldername, boolean isRecursive, String user) {
    super(connection);
    path = app.archive.TextUtil.nonNullOrDefault(foldername, "", true);
    recursive = isRecursive;
    users = user;
  }

  @Override
  public String buildCommand() {
    StringBuffer sb = new StringBuffer();
    sb.append("rmshare").append('\n');
    // The tab is always written, so a non-recursive request has a path line ending in a bare tab.
    sb.append(app.archive.TextUtil.escapeControlChars(app.archive.TextUtil.toUnixSeparators(path))).append("\t").append(recursive
                                                                                                                          ?
                                                                                                                          "recursive"
                                                                                                                          : "").append(
        '\n');
    // An empty user string is sent as a lone tab. This request ends with a newline, unlike the
    // other commands.
    sb.append(app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(users), "\t")).append('\n');
    return sb.toString();
  }

  @Override
  protected net.zenvalin.response.BaseResponse createResponse() {
    return new net.zenvalin.android.response.ValueResponse();
  }
}

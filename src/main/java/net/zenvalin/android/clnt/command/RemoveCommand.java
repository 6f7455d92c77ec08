/*
 * Builds an "rm" command. It has a path line, one line per enabled flag, and, if a filter set was
 * given, a "filterset" header with polarity, one escaped entry per line, and a closing
 * "list\tend". The constructor requests reply verification and sets timeouts of 50000 and 180000.
 * The reply is read into a ValueResponse.
 */
package net.zenvalin.android.clnt.command;

import java.util.Set;

public class RemoveCommand extends SocketCommand {
  private String path = "";
  private boolean recursive = false;
  private boolean force = false;
  private boolean exceptRootDir = false;
  private boolean streamingOnly = false;
  private boolean skipHiddenTopLevel = false;
  private Set filter = null;
  private boolean negate = true;

  public RemoveCommand(net.zenvalin.http.FileTransferChannel connection, String foldername, boolean isRecursive,
                       boolean isForce, boolean isExceptRootDir, boolean isStreamingOnly, boolean isSkipHiddenTopLevel) {
    super(connection);
    this.path = app.archive.TextUtil.nonNullOrDefault(foldername, "", true);
    recursive = isRecursive;
    force = isForce;
    exceptRootDir = isExceptRootDir;
    streamingOnly = isStreamingOnly;
    skipHiddenTopLevel = isSkipHiddenTopLevel;
    setVerifyReply(true);
    super.setTimeouts(50000, 180000);
  }

  @Override
  public String buildCommand() {
    StringBuffer sb = new StringBuffer();
    sb.append("rm").append('\n'); //$NON-NLS-1$
    // The path gets Unix separators before escaping and has no empty-value default, unlike rmdir.
    sb.append(app.archive.TextUtil.escapeControlChars(app.archive.TextUtil.toUnixSeparators(path)));

    // Flags appear in this fixed order, each on its own line, and only when true.
    if (recursive) {
      sb.append('\n').append("recursive");
    }
    if (force) {
      sb.append('\n').append("force");
    }
    if (exceptRootDir) {
      sb.append('\n').append("exceptrootdir");
    }
    if (streamingOnly) {
      sb.append('\n').append("streamingonly");
    }
    if (skipHiddenTopLevel) {
      sb.append('\n').append("skiphiddenontoplevel");
    }
    // Example: negate true with entries a and b gives "filterset\tnegative\na\nb\nlist\tend" after
    // the flag lines.
    if (filter != null) {
      sb.append('\n');
      sb.append("filterset").append('\t').append(negate ? "negative" : "positive");
      // The raw Set is cast, so every entry must be a String.
      for (String s : (Set<String>)filter) {
        sb.append('\n');
        sb.append(app.archive.TextUtil.escapeControlChars(s));
      }
      sb.append('\n');
      sb.append("list").append('\t').append("end");
    }
    return sb.toString();
  }

  /**
   * Overwrites the skip-hidden flag given to the constructor; a positive filter always clears it.
   */
  public void setFilter(boolean isNagate, boolean isSkipHiddenTopLevel, Set fileFilter) {
    filter = fileFilter;
    negate = isNagate;
    if (negate) {
      skipHiddenTopLevel = isSkipHiddenTopLevel;
    }
    else {
      skipHiddenTopLevel = false;
    }

  }

  @Override
  protected net.zenvalin.response.BaseResponse createResponse() {
    return new net.zenvalin.android.response.ValueResponse();
  }

}

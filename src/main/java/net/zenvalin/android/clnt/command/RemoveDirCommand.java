/*
 * Builds an "rmdir" command with the same timeouts as rm. It has a path line, which is a lone tab
 * when empty, and, if a filter was set, a polarity line optionally followed by "\tskiphidden",
 * then one escaped entry per line. The reply is read into a ValueResponse.
 */
package net.zenvalin.android.clnt.command;

import java.util.Set;

public class RemoveDirCommand extends SocketCommand {
  private String path = "";
  private Set filter = null;
  private boolean negate = true;
  private boolean skipHidden = false;

  public RemoveDirCommand(net.zenvalin.http.FileTransferChannel connection, String foldername) {
    super(connection);
    setTimeouts(50000, 180000);
    this.path = app.archive.TextUtil.nonNullOrDefault(foldername, "", true);
  }

  @Override
  public String buildCommand() {
    StringBuffer sb = new StringBuffer();
    sb.append("rmdir").append('\n'); //$NON-NLS-1$
    sb.append(app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(app.archive.TextUtil.toUnixSeparators(path)), "\t"));
    if(filter!= null){
      sb.append('\n');
      sb.append(negate?"negative":"positive");

      // skipHidden can only be true with a negative filter, because setFilter clears it otherwise.
      if(skipHidden){
        sb.append('\t').append("skiphidden");
      }
      // No end marker follows the entries, unlike rm, so the list runs to the end of the text.
      for(String s : (Set<String>)filter){
         sb.append('\n');
        sb.append(app.archive.TextUtil.escapeControlChars(s));
      }
    }
    return sb.toString();
  }

   public void setFilter(boolean isNagate, boolean isSkipHidden, Set fileFilter) {
    filter = fileFilter;
    negate = isNagate;
    if(negate)
      skipHidden = isSkipHidden;
    else
      skipHidden = false;
  }

  @Override
  protected net.zenvalin.response.BaseResponse createResponse() {
    return new net.zenvalin.android.response.ValueResponse();
  }
}

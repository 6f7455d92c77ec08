/*
 * Encodes a "receive" command as tab- and newline-separated text. The fields are: mode and flags,
 * folder and alias, target and source paths, file name, checksum and key, target type, item count
 * with an options field, base directory, and an optional filter block. Null constructor strings
 * keep their "" defaults. setFilterMap can later supply a filter map together with its polarity
 * and case flags, and must run before buildCommand to take effect. The reply is read into a
 * ValueResponse.
 */
package net.zenvalin.android.clnt.command;

import java.util.Map;

public class ReceiveCommand extends SocketCommand {
  private String path = "";
  private String name = "";
  private String destination = "";
  private String source = "";
  private String fileName = "";
  private String checksum = "";
  private String owner = "";
  private String target = "";
  private int count = 0;
  private String rootDir = "";
  private String filterPattern = "";
  private String filterValue = "";
  private int mode = 0;
  private int flags = 0;
  private long totalSize = 0;
  /**
   * When set, it takes precedence over filterPattern in buildCommand.
   */
  private Map filterMap = null;
  /**
   * Starts true, is set false by a non-null jsonFileFilter, and setFilterMap overrides both.
   */
  private boolean negated = true;
  private boolean caseInsensitive = false;
  private boolean permMobile = false;
  private boolean allowAllDevices = false;

  public ReceiveCommand(net.zenvalin.http.FileTransferChannel connection, int operationMode, int fileFlags,
                        String folderName, final String alia, final String targetPath, final String sourcePath, 
							String fileFilename, String crc, String rsaPublic, final String targetType, int itemCount,
							String baseDir, String jsonFileFilter, String jsonKeyLengths, boolean permissionMobile, boolean allowAllDevcies,
						long totalPackageSize) {
    super(connection);
    mode = operationMode;
    flags = fileFlags;
    if (folderName!=null) {
      path = folderName;
    }
    if (alia!=null) {
        name = alia;
    }
    if (targetPath!=null) {
      destination= targetPath;
    }
    if (sourcePath!=null) {
      source= sourcePath;
    }
    if (fileFilename!=null) {
      fileName= fileFilename;
    }

    if (crc!=null) {
      checksum= crc;
    }

    if (rsaPublic!=null) {
      owner= rsaPublic;
    }

    if (targetType!=null) {
      target= targetType;
    }

    // A zero or negative item count leaves count at 0.
    if (itemCount>0) {
      count= itemCount;
    }

    // The base directory goes through nonNullOrDefault instead of the null checks used above.
    rootDir = app.archive.TextUtil.nonNullOrDefault(baseDir, "", true);

    if (jsonFileFilter != null) {
      filterPattern = jsonFileFilter;
      negated = false;
    }
    if (jsonKeyLengths !=null) {
      filterValue= jsonKeyLengths;
    }

    permMobile = permissionMobile;
    allowAllDevices = allowAllDevcies;

    totalSize = totalPackageSize;
  }

  @Override
  public String buildCommand() {
    StringBuffer sb = new StringBuffer();
    sb.append("receive").append('\n');
    // Second line holds mode and flags, e.g. mode 1, flags 4 gives "1\t4".
    sb.append(String.valueOf(mode)).append('\t').append(String.valueOf(flags)).append('\n');
    sb.append(app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(path), "")).append('\t');
    sb.append(app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(name), ""));
    sb.append('\n').append(app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(destination), ""));
    sb.append('\t').append(app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(source), ""));
    // An empty file name is written as a lone tab rather than an empty line; target type and root
    // dir below do the same.
    sb.append('\n').append(app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(fileName), "\t")); //$NON-NLS-1$
    sb.append('\n').append(app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(checksum), ""));
    sb.append('\t').append(app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(owner), ""));
    sb.append('\n').append(
        app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(app.archive.TextUtil.toUnixSeparators(target)), "\t"));
    // String.valueOf never yields an empty string, so an unset count is sent as "0".
    sb.append('\n').append(app.archive.TextUtil.defaultIfEmpty(String.valueOf(count), ""));
    // The options field is "totalsz:" plus the size, followed by ";"-joined flags, e.g. 2048 bytes
    // with permMobile and caseInsensitive gives "totalsz:2048;permmobile;caseinsensitive".
    sb.append('\t').append("totalsz:"+this.totalSize);

    if(this.permMobile){
      sb.append(";").append("permmobile");
    }
    if(this.allowAllDevices){
      sb.append(";").append("allowalldev");
    }
    if(this.caseInsensitive){
      sb.append(";").append("caseinsensitive");
    }

    sb.append('\n').append(app.archive.TextUtil.defaultIfEmpty(app.archive.TextUtil.escapeControlChars(app.archive.TextUtil.toUnixSeparators(rootDir)), "\t"));

    // Map block: a polarity line, a case line, then one "key<TAB>value" line per entry. Null
    // entries are skipped, and keys and values must be Strings because they are cast. Only keys
    // get Unix separators.
    if(filterMap!= null){
      sb.append('\n');
      sb.append(negated?"negative":"positive");
      sb.append('\n');
      sb.append(caseInsensitive?"caseinsensitive":"casesensitive");
      for(Object o : filterMap.entrySet()){
        if(o!=null) {
          Map.Entry entry = (Map.Entry) o;
          sb.append('\n');
          sb.append(app.archive.TextUtil.escapeControlChars(app.archive.TextUtil.toUnixSeparators((String) entry.getKey())));
          sb.append('\t');
          sb.append(app.archive.TextUtil.escapeControlChars((String) entry.getValue()));
        }
      }
    }
    else if(filterPattern!=null && !filterPattern.isEmpty()){
        sb.append('\n');
        sb.append("positive");

        sb.append('\n');
        sb.append("casesensitive");

        sb.append('\n');
        sb.append(app.archive.TextUtil.escapeControlChars(app.archive.TextUtil.toUnixSeparators(filterPattern)));
        sb.append('\t');
        sb.append(app.archive.TextUtil.escapeControlChars(filterValue));
    }
    return sb.toString();
  }

  /**
   * Passing a null map makes buildCommand fall back to filterPattern, but the negation and case
   * flags still change.
   */
  public void setFilterMap(boolean isNagate, Map filters, boolean isCaseInsensitive) {
    filterMap = filters;
    negated = isNagate;
    caseInsensitive = isCaseInsensitive;
  }

  @Override
  protected net.zenvalin.response.BaseResponse createResponse() {
    return new net.zenvalin.android.response.ValueResponse();
  }
}

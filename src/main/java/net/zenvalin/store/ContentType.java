package net.zenvalin.store;

/**
 * The codes are the values written to and parsed from the FileHeader.
 */
public enum ContentType {
  TEXT(0), BIN(1), UNKNOWN(-1);

  private int code;

  private ContentType(int code) {
    this.code = code;
  }

  public static ContentType fromCode(int code) {
    for (ContentType e : values()) {
      if (code == e.code)
        return e;
    }
    // Unknown codes map to UNKNOWN instead of throwing.
    return UNKNOWN;
  }

  public int code() {
    return code;
  }
}

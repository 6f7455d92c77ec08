package net.zenvalin.store;

import app.archive.TextUtil;

/**
 * A fixed 36-byte header followed by a payload. The header is tab-separated text: ptpfile,
 * version, label, status code, format code, payload length, then two newlines.
 */
public class FileHeader {
  private String version;
  private String label;
  private StatusCode status;
  private ContentType format;
  private int length; // Payload length read from the header.
  private String text;
  private byte[] header;
  private byte[] payload;

  public FileHeader() {
    version = "0.0";
    label = "";
    status = StatusCode.SUCCESS;
    format = ContentType.TEXT;
    length = 0;
    text = null;
    header = new byte[36]; // Fixed-size header buffer.
    payload = new byte[0];
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = TextUtil.nonNullOrDefault(label, "", true);
  }

  public void setStatus(StatusCode status) {
    this.status = status;
  }

  /*
   * public void setBinary(byte[] payload)
   * 
   * Assign a binary payload.
   * 
   * Sets the payload to the specified byte array and clears the cached text version. A null value will be replaced with an empty byte array.
   */
  public void setBinary(byte[] payload) {
    this.text = null;
    if (null == payload)
      payload = new byte[0];
    this.format = ContentType.BIN;
    this.payload = payload;
  }

  public boolean syncHeader(boolean read) {
    boolean ok = false;

    if (read) {
      // Read Header
      try {
        String header = new String(this.header, "US-ASCII");
        header = TextUtil.stripAfterNull(header);

        String []tokens = header.split("\t");
        // Needs all six fields. Any parse error is caught, so the result is false.
        if (tokens.length >= 6) {
          if (tokens[0].equals("ptpfile")) {
            version = tokens[1];
            label = tokens[2];
            int v = Integer.parseInt(tokens[3]);
            status = StatusCode.fromCode(v);
            v = Integer.parseInt(tokens[4]);
            format = ContentType.fromCode(v);
            tokens = tokens[5].split("\n\n");
            if (tokens.length >= 1) {
              length = Integer.parseInt(tokens[0]);
              text = null;
              // Succeeds only if the payload is already set and its length matches the header.
              if (length == payload.length) {
                ok = true;
              }
            }
          }
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    else {
      // Create/Update Header
      try {
        StringBuilder header = new StringBuilder(this.header.length);
        header.append("ptpfile").append("\t").append(version).append("\t").append(label).append("\t")
            .append(String.valueOf(status.getCode())).append("\t").append(String.valueOf(format.code())).append("\t")
            .append(String.valueOf(payload.length)).append("\n\n");

        // Text longer than 36 bytes is cut off. The rest of the buffer is filled with zeros.
        byte[] encoded = header.toString().getBytes("US-ASCII");
        int i = 0, j = 0;
        while (i < this.header.length && j < encoded.length) {
          this.header[i++] = encoded[j++];
        }
        while (i < this.header.length) {
          this.header[i++] = 0;
        }
        ok = true;
      }
      catch (Exception ex) {}
    }
    return ok;
  }

  public ContentType getFormat() {
    return format;
  }

  public void setText(String text) {
    this.format = ContentType.TEXT;
    try {
      this.text = TextUtil.nonNullOrDefault(text, "", false);
      // The payload includes a trailing zero byte, so "abc" becomes 4 bytes and the header length
      // is 4.
      final String n = this.text + '\0';
      this.payload = n.getBytes("UTF-8");
    }
    catch (Exception ex) {
      this.payload = new byte[0];
    }
    this.length = this.payload.length; // Length includes the terminating null byte.
  }

  /*
   * public void setPayload(byte[] payload)
   * 
   * Directly assign the binary payload.
   * 
   * This method directly replaces the payload byte array. Note the text/Binary mode of the payload is neither updated nor repaired.
   */
  public void setPayload(byte[] payload) {
    // A null argument is ignored. The old payload stays.
    if (null != payload)
      this.payload = payload;
  }

  public byte[] getPayload() {
    return payload;
  }

  /*
   * public String getText()
   * 
   * Return the payload as a text string.
   * 
   * If the payload was set as a Binary byte-array, it is not automatically converted to text. Null will be returned for Binary payloads.
   */
  public String getText() {
    if (format != ContentType.TEXT) {
      text = null;
    }
    else if (this.text == null) {
      try {
        int n = payload.length;
        // Drops the one trailing zero byte added by setText.
        if (n > 0 && 0 == payload[n - 1])
          --n;
        text = new String(payload, 0, n, "UTF-8");
        text = TextUtil.stripAfterNull(text);
      }
      catch (Exception ex) {
        text = "";
      }
    }
    return text;
  }

  public byte[] getHeader() {
    return header;
  }

  public byte[] getRawPayload() {
    return payload;
  }

  /*
   * public void clear()
   * 
   * Reset the header and payload to a default empty state.
   * 
   * This does not reset the Label or Status (label/status values are retained).
   */
  public void clear() {
    // After zeroing, parseHeaderLength returns -1 because the header splits into fewer than six tokens.
    if (null != header) {
      int i = 0;
      while (i < header.length)
        header[i++] = 0;
    }
    this.payload = new byte[0];
  }

  /*
   * public int parseHeaderLength()
   * 
   * Parse the current header, updating the version, label, status, format and
   * "length" members. Returns the payload length, or -1 on failure.
   */
  public int parseHeaderLength() {
    int r = -1;

    try {
      String header = new String(this.header, "US-ASCII");
      header = TextUtil.stripAfterNull(header);

      String []tokens = header.split("\t");
      if (tokens.length >= 6) {
        if (tokens[0].equals("ptpfile")) {
          version = tokens[1];
          label = tokens[2];
          int v = Integer.parseInt(tokens[3]);
          status = StatusCode.fromCode(v);
          v = Integer.parseInt(tokens[4]);
          format = ContentType.fromCode(v);
          tokens = tokens[5].split("\n\n");
          if (tokens.length >= 1) {
            r = Integer.parseInt(tokens[0]);
            length = r;
          }
        }
      }
    }
    catch (Exception ex) {}
    return r;
  }
}

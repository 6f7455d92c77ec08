/*
 * Holds one subtask as the 12-byte key and 2158-byte value that SubtaskDatabase passes to and from
 * its store. Setters write each field into a fixed slice of the value: numbers as decimal UTF-8
 * text, strings as UTF-8 bytes, each cut to the slice width and zero-padded. Getters read up to
 * the first zero, or across the whole slice when there is none. Getters fall back to a default (0,
 * -1 or an error code) when the text doesn't parse.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class SubtaskRecord {
  /**
   * Key bytes, package-visible so SubtaskDatabase can read and write them directly.
   */
  final byte[] idBuf = new byte[12];
  /**
   * Layout: code 0-5, ready byte 6, create time 7, start 27 and end 47 (20 bytes each), size 67
   * (15), flag 82, data 83 (1024), retries 1107 (12), name 1119 (512), tag 1631 (15), note 1646
   * (492).
   */
  final byte[] recordBuf = new byte[2158];

  /**
   * Empty or unparsable text gives 0, which looks the same as a real id 0.
   */
  public int getId(){
    int result = 0;
    final int idEnd = TextUtil.indexOfZeroByte(idBuf, 0, idBuf.length);
    final int idLen = (idEnd < 0) ? idBuf.length : idEnd;
    final String idTail;
    try {
      idTail = new String(idBuf, 0, idLen, "UTF-8");
      result = (int)Long.parseLong(idTail);
    } catch (Exception e) {/*empty*/}
    return result;
  }

  public void setId(int newId){
    // A negative id is ignored, leaving the previous key bytes in place.
    if(newId >= 0) {
      byte[] idBytes;
      try {
        idBytes = String.valueOf(newId).getBytes("UTF-8");
      } catch (Exception e) {
        idBytes = String.valueOf(newId).getBytes();
      }
      int i = Math.min(idBytes.length, idBuf.length);
      System.arraycopy(idBytes, 0, idBuf, 0, i);
      while (i < idBuf.length) {
        idBuf[i] = 0;
        i++;
      }
    }
  }

  public void setCreateTime(long time){
    byte[] timeBytes;
    try {
      timeBytes = String.valueOf(time).getBytes("UTF-8");
    } catch (Exception e) {
      timeBytes = String.valueOf(time).getBytes();
    }
    final int len = Math.min(timeBytes.length, 20);
    // The create time starts at byte 7, just after the ready byte at 6.
    System.arraycopy(timeBytes, 0, recordBuf, 7, len);
    int i=len;
    while (i<20){
      recordBuf[i+7] = 0;
      i++;
    }
  }

  public void setData(String data){
    if(null != data){
      byte[] dataBytes;
      try {
        dataBytes = data.getBytes("UTF-8");
      } catch (Exception e) {
        dataBytes = data.getBytes();
      }
      // The cut counts bytes, so a multi-byte character split at 1024 decodes later as a
      // replacement character.
      final int i = Math.min(dataBytes.length, 1024);
      System.arraycopy(dataBytes, 0, recordBuf, 83, i);
      int j=i;
      while (j<1024){
        recordBuf[j+83] = 0;//sure we use zeros for UTF-8 encoded
        j++;
      }
    }
  }

  public void setCode(short code){
    byte[] codeBytes;
    try {
      codeBytes = String.valueOf(code).getBytes("UTF-8");
    } catch (Exception e) {
      codeBytes = String.valueOf(code).getBytes();
    }
    final int len = Math.min(codeBytes.length, 6);
    System.arraycopy(codeBytes, 0, recordBuf, 0, len);
    int i=len;
    while (i<6){
      recordBuf[i+0] = 0;
      i++;
    }
  }

  /**
   * Stores 1 or 0 at byte 6, which SubtaskDatabase.readStatus also reports as its flag.
   */
  public void setReady(boolean ready){
    recordBuf[6] = (byte)(ready ? 1 : 0);
  }

  public short getCode(){
    short result;
    final int codeEnd = TextUtil.indexOfZeroByte(recordBuf, 0, 6);
    // A zero at index 3 gives a 3-byte code such as "-12"; with no zero, all 6 bytes are read.
    final int codeLen = (codeEnd >= 0) ? (codeEnd - 0) : 6;
    final String codeTail;
    try {
      codeTail = new String(recordBuf, 0, codeLen, "UTF-8");
      // Text beyond the short range wraps on the cast: "999999" becomes 16959. Parse failure
      // yields MRET_ERR's code.
      result = (short)Long.parseLong(codeTail);
    } catch (Exception e) {
      result = (short) ResultCode.MRET_ERR.getCode();
    }
    return result;
  }

  public void setStartTime(long startTime){
    byte[] timeBytes;
    try {
      timeBytes = String.valueOf(startTime).getBytes("UTF-8");
    } catch (Exception e) {
      timeBytes = String.valueOf(startTime).getBytes();
    }
    final int len = Math.min(timeBytes.length, 20);
    System.arraycopy(timeBytes, 0, recordBuf, 27, len);
    int i=len;
    while (i<20){
      recordBuf[i+27] = 0;
      i++;
    }
  }

  public void setName(String name){
    if(null != name){
      byte[] nameBytes;
      try {
        nameBytes = name.getBytes("UTF-8");
      } catch (Exception e) {
        nameBytes = name.getBytes();
      }
      final int len = Math.min(nameBytes.length, 512);
      // Name slice 1119 to 1630, directly after the retries field.
      System.arraycopy(nameBytes, 0, recordBuf, 1119, len);//sure we use zeros for UTF-8 encoded
      int i = len;
      while (i<512){
        recordBuf[i+1119] = 0;
        i++;
      }
    }
  }

  public void setFlag(boolean flag){
    recordBuf[82] = (byte)(flag ? 1 : 0);
  }

  public void setEndTime(long endTime){
    byte[] timeBytes;
    try {
      timeBytes = String.valueOf(endTime).getBytes("UTF-8");
    } catch (Exception e) {
      timeBytes = String.valueOf(endTime).getBytes();
    }
    final int len = Math.min(timeBytes.length, 20);
    System.arraycopy(timeBytes, 0, recordBuf, 47, len);
    int i=len;
    while (i<20){
      recordBuf[i+47] = 0;
      i++;
    }
  }

  /**
   * Any exception thrown inside is swallowed, so a failed encode leaves the tag bytes as they
   * were.
   */
  public void setTag(String tag) {
    try {
      if (null != tag) {
        byte[] tagBytes;
        try {
          tagBytes = tag.getBytes("UTF-8");
        } catch (Exception e) {
          tagBytes = tag.getBytes();
        }
        final int len = Math.min(tagBytes.length, 15);
        // Tag slice 1631 to 1645, directly after the name.
        System.arraycopy(tagBytes, 0, recordBuf, 1631, len);
        int i = len;
        while (i < 15) {
          recordBuf[i + 1631] = 0;
          i++;
        }
      }
    }catch (Exception e){
      e = null;//do nothing
    }
  }

  public boolean isReady(){
    return (1 == recordBuf[6]);
  }

  public long getCreateTime(){
    // -1 marks an empty or unparsable field, so it stays distinct from a stored 0.
    long result = -1;
    final int timeEnd = TextUtil.indexOfZeroByte(recordBuf, 7, 20);
    final int timeLen = (timeEnd >= 0) ? (timeEnd - 7) : 20;
    final String timeTail;
    try {
      timeTail = new String(recordBuf, 7, timeLen, "UTF-8");
      result = Long.parseLong(timeTail);
    } catch (Exception e) {/*empty*/}
    return result;
  }

  public void setSize(long size){
    byte[] sizeBytes;
    try {
      sizeBytes = String.valueOf(size).getBytes("UTF-8");
    } catch (Exception e) {
      sizeBytes = String.valueOf(size).getBytes();
    }
    // 15 bytes hold up to 15 digits. 10^15 has 16 digits, so it is cut to "100000000000000" and
    // reads back as 10^14.
    final int len = Math.min(sizeBytes.length, 15);
    System.arraycopy(sizeBytes, 0, recordBuf, 67, len);
    int i=len;
    while (i<15){
      recordBuf[i+67] = 0;
      i++;
    }
  }

  public void setNote(String note){
    if(null != note){
      byte[] noteBytes;
      try {
        noteBytes = note.getBytes("UTF-8");
      } catch (Exception e) {
        noteBytes = note.getBytes();
      }
      final int len = Math.min(noteBytes.length, 492);
      // Note slice 1646 to 2137.
      System.arraycopy(noteBytes, 0, recordBuf, 1646, len);//sure we use zeros for UTF-8 encoded
      int i=len;
      while (i<492){
        recordBuf[i+1646] = 0;
        i++;
      }
    }
  }

  public long getStartTime(){
    long result = -1;
    final int timeEnd = TextUtil.indexOfZeroByte(recordBuf, 27, 20);
    final int timeLen = (timeEnd >= 0) ? (timeEnd - 27) : 20;
    final String timeTail;
    try {
      timeTail = new String(recordBuf, 27, timeLen, "UTF-8");
      result = Long.parseLong(timeTail);
    } catch (Exception e) {/*empty*/}
    return result;
  }

  public void setRetries(long retries){
    byte[] timesBytes;
    try {
      timesBytes = String.valueOf(retries).getBytes("UTF-8");
    } catch (Exception e) {
      timesBytes = String.valueOf(retries).getBytes();
    }
    // Longs are cut to 12 bytes, so a 13-digit count keeps only its first 12 digits.
    final int len = Math.min(timesBytes.length, 12);
    System.arraycopy(timesBytes, 0, recordBuf, 1107, len);
    int i=len;
    while (i<12){
      recordBuf[i+1107] = 0;
      i++;
    }
  }

  public long getEndTime(){
    long result = -1;
    final int timeEnd = TextUtil.indexOfZeroByte(recordBuf, 47, 20);
    final int timeLen = (timeEnd >= 0) ? (timeEnd - 47) : 20;
    final String timeTail;
    try {
      timeTail = new String(recordBuf, 47, timeLen, "UTF-8");
      result = Long.parseLong(timeTail);
    } catch (Exception e) {/*empty*/}
    return result;
  }

  public long getSize(){
    long result = -1;
    final int sizeEnd = TextUtil.indexOfZeroByte(recordBuf, 67, 15);
    final int sizeLen = (sizeEnd >= 0) ? (sizeEnd - 67) : 15;
    final String sizeTail;
    try {
      sizeTail = new String(recordBuf, 67, sizeLen, "UTF-8");
      result = Long.parseLong(sizeTail);
    } catch (Exception e) {/*empty*/}
    return result;
  }

  public boolean isFlag(){
    // Only a stored 1 counts; any other byte reads as false.
    return (1 == recordBuf[82]);
  }

  public String getData(){
    String result;
    final int dataEnd = TextUtil.indexOfZeroByte(recordBuf, 83, 1024);
    // A value filling all 1024 bytes has no zero and is read at full width.
    final int dataLen = (dataEnd >= 0) ? (dataEnd - 83) : 1024;
    try {
      result = new String(recordBuf, 83, dataLen, "UTF-8");
    } catch (Exception e) {
      // Falls back to the platform's default charset, as the setters do.
      result = new String(recordBuf, 83, dataLen);
    }
    return result;
  }

  public int getRetries(){
    int result = 0;
    final int timesEnd = TextUtil.indexOfZeroByte(recordBuf, 1107, 12);
    final int timesLen = (timesEnd >= 0) ? (timesEnd - 1107) : 12;
    final String timesTail;
    try {
      timesTail = new String(recordBuf, 1107, timesLen, "UTF-8");
      // Parsed as an int, so a value setRetries accepts, such as 5000000000, reads back as 0.
      result = Integer.parseInt(timesTail);
    } catch (Exception e) {/*empty*/}
    return result;
  }

  public String getName(){
    String result;
    final int nameEnd = TextUtil.indexOfZeroByte(recordBuf, 1119, 512);
    final int nameLen = (nameEnd >= 0) ? (nameEnd - 1119) : 512;
    try {
      result = new String(recordBuf, 1119, nameLen, "UTF-8");
    } catch (Exception e) {
      result = new String(recordBuf, 1119, nameLen);
    }
    return result;
  }

  public String getTag() {
    String result;
    final int tagEnd = TextUtil.indexOfZeroByte(recordBuf, 1631, 15);
    // The index is absolute, so 1631 is subtracted; with no zero, all 15 bytes are read.
    final int tagLen = (tagEnd >= 0) ? (tagEnd - 1631) : 15;
    try {
      result = new String(recordBuf, 1631, tagLen, "UTF-8");
    } catch (Exception e) {
      result = new String(recordBuf, 1631, tagLen);
    }
    return result;
  }

  public String getNote(){
    String result;
    final int noteEnd = TextUtil.indexOfZeroByte(recordBuf, 1646, 492);
    // Up to 492 bytes from 1646; a zero at 1650 gives a 4-byte note.
    final int noteLen = (noteEnd >= 0) ? (noteEnd - 1646) : 492;
    try {
      result = new String(recordBuf, 1646, noteLen, "UTF-8");
    } catch (Exception e) {
      result = new String(recordBuf, 1646, noteLen);
    }
    return result;
  }
}

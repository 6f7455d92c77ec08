/*
 * Keeps subtask records in one keyed file through RecordStore. Each key is the subtask id as
 * decimal UTF-8 text, zero-padded to 12 bytes, and each value is 2158 bytes laid out as in
 * SubtaskRecord. Constructing with a directory makes setDirectory create the file if it is
 * missing, and open() must succeed before any read or write. While the store is closed, the store
 * methods return an error code or false. Whole records go through insertRecord, readRecord and
 * updateRecord; writeTimes, writeCode and writeFlag patch single fields at fixed record offsets.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.cache.FileStore;
import app.cache.PageReader;
import app.cache.RecordStore;
import java.io.File;

public class SubtaskDatabase {
  /**
   * Null until open() succeeds and null again after closeDatabase(); the store methods check it
   * before any call.
   */
  private RecordStore database = null;
  /**
   * Closed and cleared by releaseCursor, which closeDatabase runs before releasing the store.
   */
  private PageReader cursor = null;
  /**
   * Folder holding subtaskDB.db; while it is null, getDbPath gives a relative name.
   */
  protected File directory = null;

  /**
   * Leaves directory null, so no file is checked or created here.
   */
  public SubtaskDatabase(){

  }

  public SubtaskDatabase(File dir){
    setDirectory(dir);
  }

  /**
   * Patches record bytes 27 to 81: start time, end time and size as decimal text, zero-padded to
   * 20, 20 and 15 bytes. A negative size passes only the first 40 bytes, so size -1 sends the two
   * times alone, while size 0 sends all 55. Returns MRET_ERR_INVALID_PARM while the store is
   * closed.
   */
  public ResultCode writeTimes(int subtaskId, long startTime, long endTime, long size){
    final byte[] idBuf = new byte[12];
    final byte[] timesBuf = new byte[20 + 20 + 15];

    if(null != database){
      byte[] idBytes;
      try {
        idBytes = String.valueOf(subtaskId).getBytes("UTF-8");
      } catch (Exception e) {
        idBytes = String.valueOf(subtaskId).getBytes();
      }
      // The id text is at most 11 bytes ("-2147483648"), so the key always keeps at least one
      // trailing zero. For example, 42 becomes '4','2' followed by ten zeros.
      int i = Math.min(idBytes.length, idBuf.length);
      System.arraycopy(idBytes, 0, idBuf, 0, i);
      while (i<idBuf.length){
        idBuf[i] = 0;
        i++;
      }

      byte[] startBytes;
      try {
        startBytes = String.valueOf(startTime).getBytes("UTF-8");
      } catch (Exception e) {
        startBytes = String.valueOf(startTime).getBytes();
      }
      // A long needs at most 20 characters, so this field can be full with no trailing zero;
      // readers then take all 20 bytes.
      i = Math.min(startBytes.length, 20);
      System.arraycopy(startBytes, 0, timesBuf, 0, i);
      while (i<20){
        timesBuf[i] = 0;
        i++;
      }

      byte[] endBytes;
      try {
        endBytes = String.valueOf(endTime).getBytes("UTF-8");
      } catch (Exception e) {
        endBytes = String.valueOf(endTime).getBytes();
      }
      i = Math.min(endBytes.length, 20);
      System.arraycopy(endBytes, 0, timesBuf, 20, i);
      // This turns i into a buffer index, so the padding runs on to the end field's limit at 40.
      i += 20;
      while (i<40){
        timesBuf[i] = 0;
        i++;
      }

      if(size >= 0) {
        byte[] sizeBytes;
        try {
          sizeBytes = String.valueOf(size).getBytes("UTF-8");
        } catch (Exception e) {
          sizeBytes = String.valueOf(size).getBytes();
        }
        i = Math.min(sizeBytes.length, 15);
        System.arraycopy(sizeBytes, 0, timesBuf, 40, i);
        i += 40;
      }
      while (i<timesBuf.length){
        timesBuf[i] = 0;
        i++;
      }

      // Picks 55 when a size was encoded and 40 otherwise, matching the size check above.
      i = (size >= 0) ? timesBuf.length : 40;
      // Offset 27 is the start-time slot in the record layout SubtaskRecord uses.
      return database.updateValue(idBuf, 27, timesBuf, 0, i);
    }
    return ResultCode.MRET_ERR_INVALID_PARM;
  }

  /**
   * Reads the 55 bytes that writeTimes writes and parses each zero-terminated field into stats. An
   * empty or non-numeric field becomes 0, so 0 also means "never written". Null stats or a
   * negative id gives MRET_ERR_INVALID_PARM, and a closed store gives MRET_ERR_FAIL. If the read
   * fails, stats is untouched and the store's code is returned.
   */
  public ResultCode readTimes(int subtaskId, TransferStats stats){
    if(null == stats) return ResultCode.MRET_ERR_INVALID_PARM;

    final byte[] idBuf = new byte[12];
    final byte[] timesBuf = new byte[20 + 20 + 15];

    if(null == database) return ResultCode.MRET_ERR_FAIL;

    if(subtaskId < 0) return ResultCode.MRET_ERR_INVALID_PARM;

    final ResultCode result;
    byte[] idBytes;
    try {
      idBytes = String.valueOf(subtaskId).getBytes("UTF-8");
    } catch (Exception e) {
      idBytes = String.valueOf(subtaskId).getBytes();
    }
    int i = Math.min(idBytes.length, idBuf.length);
    System.arraycopy(idBytes, 0, idBuf, 0, i);
    while (i<idBuf.length){
      idBuf[i] = 0;//UTF-8: null symbols
      i++;
    }

    result = database.read(idBuf, 27, timesBuf, 0, timesBuf.length);
    if(ResultCode.MRET_SUCCESS == result){
      final String temp;
      // indexOfZeroByte returns an absolute index or a negative value; with no zero, the field
      // fills all 20 bytes.
      i = TextUtil.indexOfZeroByte(timesBuf, 0, 20);
      if(i<0) i = 20;
      try {
        temp = new String(timesBuf, 0, i, "UTF-8");
        stats.startTime = Long.parseLong(temp);
      } catch (Exception e) {
        stats.startTime = 0;//start time undefined (it was not written)
      }

      i = TextUtil.indexOfZeroByte(timesBuf, 20, 20);
      // The index is absolute, so 20 is subtracted: a zero at 31 gives an 11-byte end time.
      final int len = (i >= 0) ? (i - 20) : 20;
      try {
        stats.endTime = Long.parseLong(new String(timesBuf, 20, len, "UTF-8"));
      } catch (Exception e) {
        stats.endTime = 0;//end time undefined (it was not written)
      }

      i = TextUtil.indexOfZeroByte(timesBuf, 40, 15);
      // The same adjustment applies from 40: a zero at 44 gives a 4-digit size.
      i = (i < 0) ? 15 : (i - 40);
      try {
        stats.totalSize = Long.parseLong(new String(timesBuf, 40, i, "UTF-8"));
      } catch (Exception e) {
        stats.totalSize = 0;//size undefined (it was not written)
      }
    }
    return result;
  }

  /**
   * Writes the short as decimal text into record bytes 0 to 5. "-32768" fills all six bytes with
   * no terminator, which readers handle by taking the full width.
   */
  public ResultCode writeCode(int subtaskId, short newCode){
    final byte[] idBuf = new byte[12];
    final byte[] codeBuf = new byte[6];

    if(null != database){
      byte[] idBytes;
      try {
        idBytes = String.valueOf(subtaskId).getBytes("UTF-8");
      } catch (Exception e) {
        idBytes = String.valueOf(subtaskId).getBytes();
      }
      int i = Math.min(idBytes.length, idBuf.length);
      System.arraycopy(idBytes, 0, idBuf, 0, i);
      while (i<idBuf.length){
        idBuf[i] = 0;
        i++;
      }

      byte[] codeBytes;
      try {
        codeBytes = String.valueOf(newCode).getBytes("UTF-8");
      } catch (Exception e) {
        codeBytes = String.valueOf(newCode).getBytes();
      }
      i = Math.min(codeBytes.length, codeBuf.length);
      System.arraycopy(codeBytes, 0, codeBuf, 0, i);
      while (i<codeBuf.length){
        codeBuf[i] = 0;
        i++;
      }

      return database.updateValue(idBuf, 0, codeBuf, 0, 6);
    }
    return ResultCode.MRET_ERR_INVALID_PARM;
  }

  public ResultCode writeFlag(int subtaskId, boolean newFlag){
    final byte[] idBuf = new byte[12];
    final byte[] flagBuf = new byte[1];

    if(null != database){
      byte[] idBytes;
      try {
        idBytes = String.valueOf(subtaskId).getBytes("UTF-8");
      } catch (Exception e) {
        idBytes = String.valueOf(subtaskId).getBytes();
      }
      int i = Math.min(idBytes.length, idBuf.length);
      System.arraycopy(idBytes, 0, idBuf, 0, i);
      while (i<idBuf.length){
        idBuf[i] = 0;
        i++;
      }

      // A single 1 or 0 goes to record byte 82, the byte SubtaskRecord.isFlag reads.
      flagBuf[0] = (byte)(newFlag ? 1 : 0);

      return database.updateValue(idBuf, 82, flagBuf, 0, 1);
    }
    return ResultCode.MRET_ERR_INVALID_PARM;
  }

  /**
   * Reads record bytes 0 to 6 (the code field plus the byte SubtaskRecord.setReady writes) into
   * the caller's one-element arrays. Either array may be null or empty to skip it. An unparsable
   * code becomes MRET_ERR_FAIL's code. flagOut[0] is true only for a stored 1 at offset 6, not
   * offset 82.
   */
  public ResultCode readStatus(int subtaskId, int codeOut[], boolean flagOut[]){
    final byte[] idBuf = new byte[12];
    final byte[] statusBuf = new byte[7];

    if(null == database) return ResultCode.MRET_ERR_INVALID_PARM;

    if(subtaskId < 0) return ResultCode.MRET_ERR_INVALID_PARM;

    final ResultCode result;
    byte[] idBytes;
    try {
      idBytes = String.valueOf(subtaskId).getBytes("UTF-8");
    } catch (Exception e) {
      idBytes = String.valueOf(subtaskId).getBytes();
    }
    int i = Math.min(idBytes.length, idBuf.length);
    System.arraycopy(idBytes, 0, idBuf, 0, i);
    while (i<idBuf.length){
      idBuf[i] = 0;//UTF-8: null symbols
      i++;
    }

    result = database.read(idBuf, 0, statusBuf, 0, statusBuf.length);
    if(ResultCode.MRET_SUCCESS != result) return result;

    final String temp;
    if(null != codeOut && codeOut.length > 0) {
      i = TextUtil.indexOfZeroByte(statusBuf, 0, 6);
      if (i < 0) i = 6;
      try {
        temp = new String(statusBuf, 0, i, "UTF-8");
        codeOut[0] = Integer.parseInt(temp);
      } catch (Exception e) {
        codeOut[0] = ResultCode.MRET_ERR_FAIL.getCode();
      }
    }
    if(null != flagOut && flagOut.length > 0){
      flagOut[0] = (1 == statusBuf[6]);
    }
    return result;
  }

  /**
   * Fills subtask.recordBuf in place, using its idBuf as the key, so setId must be called first;
   * the SubtaskRecord getters then decode the buffer.
   */
  public ResultCode readRecord(SubtaskRecord subtask){
    if(null == database || null == subtask) return ResultCode.MRET_ERR_INVALID_PARM;

    return database.read(subtask.idBuf, 0, subtask.recordBuf, 0, subtask.recordBuf.length);
  }

  protected String getDbPath(){
    return (null != directory) ? (new File(directory, "subtaskDB.db").getAbsolutePath()) : "subtaskDB.db";
  }

  /**
   * Returns false for a stored 0, and also for a closed store, a negative id or a failed read, so
   * the caller can't tell these cases apart.
   */
  public boolean readFlag(int subtaskId){
    final byte[] idBuf = new byte[12];
    final byte[] flagBuf = new byte[1];

    boolean result = false;
    if(null != database && subtaskId >= 0){
      byte[] idBytes;
      try {
        idBytes = String.valueOf(subtaskId).getBytes("UTF-8");
      } catch (Exception e) {
        idBytes = String.valueOf(subtaskId).getBytes();
      }
      int i = Math.min(idBytes.length, idBuf.length);
      System.arraycopy(idBytes, 0, idBuf, 0, i);
      while (i<idBuf.length){//zeros should be at the end of ID-buffer
        idBuf[i] = 0;
        i++;
      }

      final ResultCode rc = database.read(idBuf, 82, flagBuf, 0, flagBuf.length);
      if(ResultCode.MRET_SUCCESS == rc){//success
        result = (1 == flagBuf[0]);
      }
    }
    return result;
  }

  public long getDbSize(){
    final String dbPath = getDbPath();
    // File.length gives 0 for a missing file, so this works without open().
    return new File(dbPath).length();
  }

  /**
   * Builds the key in the same way as the writers and passes back the store's result code.
   */
  public ResultCode deleteRecord(int subtaskId){
    final byte[] idBuf = new byte[12];

    if(null != database){
      byte[] idBytes;
      try {
        idBytes = String.valueOf(subtaskId).getBytes("UTF-8");
      } catch (Exception e) {
        idBytes = String.valueOf(subtaskId).getBytes();
      }
      int i = Math.min(idBytes.length, idBuf.length);
      System.arraycopy(idBytes, 0, idBuf, 0, i);
      while (i<idBuf.length){//zeros should be at the end of ID-buffer
        idBuf[i] = 0;
        i++;
      }

      return database.delete(idBuf);
    }
    return ResultCode.MRET_ERR_INVALID_PARM;
  }

  public ResultCode updateRecord(SubtaskRecord subtask){
    if(null == database || null == subtask) return ResultCode.MRET_ERR_INVALID_PARM;

    // The store receives its own copy of the key, not subtask.idBuf itself.
    final byte[] idUpd = new byte[subtask.idBuf.length];
    System.arraycopy(subtask.idBuf, 0, idUpd, 0, idUpd.length);
    return database.updateValue(idUpd, 0, subtask.recordBuf, 0, subtask.recordBuf.length);
  }

  /**
   * Closes any store already open, together with its cursor, so calling open twice releases the
   * first handle. Returns MRET_ERR_FAIL when FileStore gives no store for the path.
   */
  public ResultCode open(){
    ResultCode rc;
    final String dbPath = getDbPath();
    final FileStore fS = FileStore.getInstance();
    if(null != dbPath && dbPath.length() > 0){
      if(null != database){// releasing of previous database
        closeDatabase();
      }
      database = fS.openEntry(dbPath);
      rc = (null != database) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FAIL;
    }else{
      rc = ResultCode.MRET_ERR_FAIL;
    }
    return rc;
  }

  /**
   * Sends both buffers exactly as they are, so setId and the field setters should run first.
   */
  public ResultCode insertRecord(SubtaskRecord subtask){
    if(null == database || null == subtask) return ResultCode.MRET_ERR_INVALID_PARM;

    return database.insertRecord(subtask.idBuf, 0, subtask.recordBuf, 0, subtask.recordBuf.length);
  }

  /**
   * Creates subtaskDB.db only when checkFile reports MRET_ERR_NO_EXIST, with 12-byte keys and
   * 2158-byte values to match SubtaskRecord's buffers; an existing file is left as it is. Does not
   * open the store.
   */
  protected void setDirectory(File dir){
    directory = dir;
    final FileStore fS = FileStore.getInstance();
    final String dbPath = getDbPath();
    if(null != dbPath && dbPath.length() > 0){
      final ResultCode checkFileRes = fS.checkFile(dbPath);
      if(ResultCode.MRET_ERR_NO_EXIST == checkFileRes){//create cache database file
        fS.createFile(dbPath, 12, 2158, 64 * 1024);
      }
    }
  }

  /**
   * Releases the cursor first, then the store; does nothing when neither is open.
   */
  public void closeDatabase(){
    releaseCursor();
    if(null != database){
      database.release();
      database = null;
    }
  }

  public void releaseCursor(){
    if(null != cursor){
      cursor.close();
      cursor = null;
    }
  }

  /**
   * Deletion goes through the open store, so this returns MRET_ERR_FAIL unless open() has
   * succeeded.
   */
  public ResultCode deleteFile(){
    return (null == database) ? ResultCode.MRET_ERR_FAIL : database.deleteFile();
  }
}

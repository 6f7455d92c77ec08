/*
 * Result codes used across the program, each tied to a fixed integer: MRET_SUCCESS is 0, MRET_EOF
 * is -1, the rest run from 1 to 82, and INVALID_VALUE (-2) also stands for any unlisted number.
 * fromCode maps an int back to its constant, and getCode gives the int for each constant.
 */
package app.archive;

public enum ResultCode
{
    /**
     * fromCode returns this for every integer not listed here as well as for -2 itself.
     */
    INVALID_VALUE                   (-2),
    MRET_EOF                        (-1)
    ,
    /**
     * The one success value; IoUtils.copyFile and the FileStore methods return it when their
     * operation completed.
     */
    MRET_SUCCESS                    (0)
    ,
    MRET_ERR                        (1)
    ,
  /**
   * Starting value in IoUtils.copyFile and FileStore, returned when no more specific cause is set.
   */
  MRET_ERR_FAIL                   (2)
  ,
  /**
   * FileStore methods return this for a null path.
   */
  MRET_ERR_INVALID_PARM           (3)
  ,
  MRET_ERR_INVALID_PATH           (4)
  ,
  MRET_ERR_REOPEN                 (5)
  ,
  MRET_ERR_NOT_OPEN               (6)
  ,
  /**
   * FileStore.checkFile returns this when the path doesn't exist.
   */
  MRET_ERR_NO_EXIST               (7)
  ,
  MRET_ERR_NO_MEM                 (8)
  ,
  MRET_ERR_DELETED                (9)
  ,
  MRET_ERR_SMALL_BUFFER           (10)
  ,
  MRET_ERR_TIMEOUT                (11)
  ,
  MRET_ERR_INTERRUPTED            (12)
  ,
  MRET_ERR_WOULDBLOCK             (13)
  ,
  MRET_ERR_INVALID_MSG            (14)
  ,
  MRET_ERR_SOCKET_FAIL            (15)
  ,
  MRET_ERR_NOT_CONNECTED          (16)

  ,
  MRET_ERR_ACCESS_DENIED          (17)
  ,
  /**
   * FileStore.createFile returns this when a path that is not a directory already exists.
   */
  MRET_ERR_EXIST_ALREADY          (18)
  ,
  MRET_ERR_SYNTAX                 (19)
  ,
  MRET_ERR_NOT_SUPPORT            (20)
  ,
  MRET_ERR_FILE                   (21)
  ,
  MRET_ERR_CLEANUP                (22)
  ,
  MRET_PENDING                    (23)
  ,
  MRET_ERR_DIR_NOT_EMPTY          (24)
  ,
  MRET_ERR_INVALID_USER           (25)
  ,
  MRET_ERR_INVALID_PASSWD         (26)
  ,
  MRET_ERR_NOT_LOGIN              (27)
  ,
  MRET_ERR_NOPKT_TIMEOUT          (28)
  ,
  MRET_ERR_CANCELED               (29)
  ,
  MRET_ERR_DONE_ALREADY           (30)
  ,
  MRET_ERR_PERMISSION             (31)
  ,
  MRET_ERR_INVALID_DEVICE         (32)
  ,
  MRET_ERR_TOO_BIG                (33)
  ,
  MRET_ERR_OVER_LIMIT             (34)
  ,
  MRET_ERR_INVALID_ENCKEY         (35)
  ,
  MRET_ERR_SRCDST_SAME            (36)
  ,
  /**
   * FileStore.deleteFile returns this when the file couldn't be deleted now and is scheduled for
   * removal at JVM exit; it is a separate value from MRET_PENDING (23).
   */
  MRET_ERR_PENDING                (37)
  ,
  MRET_ERR_COMMUNICATION          (38)
  ,
  MRET_ERR_OUTOFDATA              (39)
  ,
  MRET_ERR_DECRYPT                (40)
  ,
  MRET_ERR_NO_SPACE               (41)
  ,
  MRET_ERR_MODIFY_OTHERS          (42)
  ,
  MRET_ERR_SAME_PASSWD            (43)
  ,
  MRET_ERR_INVALID_NAME           (44)
  ,
  MRET_ERR_INVALID_ID             (45)
  ,
  MRET_ERR_DUPLICATE_ID           (46)
  ,
  MRET_ERR_DUPLICATE_EMAILADDR    (47)
  ,
  MRET_ERR_INVALID_EMAILADDR      (48)

  ,
  MRET_ERR_SRC_NO_EXIST           (49)
  ,
  MRET_ERR_DST_NO_EXIST           (50)
  ,
  MRET_ERR_INVALID_SRCPATH        (51)
  ,
  MRET_ERR_INVALID_DSTPATH        (52)
  ,
  MRET_ERR_PERMISSION_FOR_SRC     (53)
  ,
  MRET_ERR_PERMISSION_FOR_DST     (54)
  ,
  MRET_ERR_PERMISSION_FOR_JOB     (55)
  ,
  MRET_ERR_MODIFY_OTHERS_FOR_SRC  (56)
  ,
  MRET_ERR_MODIFY_OTHERS_FOR_DST  (57)
  ,
  MRET_ERR_MODIFY_OTHERS_FOR_JOB  (58)

  ,
  MRET_ERR_SRC_OPEN_FAIL          (59)

  ,
  MRET_ERR_SHARED_DIR             (60)
  ,
  MRET_ERR_DONE                   (61)
  ,
  MRET_ERR_INVALID_STATE          (62)
  ,
  MRET_ERR_PEER_NOT_FOUND         (63)
  ,
  MRET_ERR_CONNECT_FAIL           (64)
  ,
  MRET_ERR_BUSY                   (65)
  ,
  MRET_ERR_INVALID_PAYMENT        (66)
  ,
  MRET_ERR_DUPLICATE_PAYMENT      (67)

  ,
  MRET_ERR_UNSUPPORTED_PAYMENTSYSTEM  (68)
  ,
  MRET_ERR_EXPIRED                (69)
  ,
  MRET_ERR_NOTHINGTODO            (70)
  ,
  MRET_ERR_PERMISSION_FOR_MOBILE  (71)
  ,
  MRET_ERR_OVER_DOWNLOAD_LIMIT    (72)
  ,
  MRET_ERR_TRANSFER_STOPPED       (73)
  ,
  MRET_ERR_CONNECT_ON_MOBILENETWORK     (74),

  MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK (75),

  MRET_ERR_INVALID_UPID    (76),

  MRET_ERR_SHUTTING_DOWN    (77),

  MRET_ERR_SERVER_DISABLED   (78),
  MRET_ERR_LOCKED               (79),
  MRET_ERR_NO_RECIPIENT         (80),
  MRET_ERR_SKIP                 (81),
  MRET_ERR_ACCOUNT_CLOSED       (82);

    /**
     * The number is the stable form to store or send, not the ordinal, which differs: MRET_SUCCESS
     * has ordinal 2 but code 0. No two constants share a number, so a lookup finds at most one.
     */
    private int code;

    ResultCode(int val) { code = val; }

    public int getCode() { return code; }

    /**
     * Scans all 85 constants in declaration order, with values() building a fresh array on each
     * call; a number outside -2..82, such as 99, falls through to INVALID_VALUE.
     */
    public static ResultCode fromCode(int val)
    {
        for (ResultCode r : values()) {
            if (val == r.code) {
                return r;
            }
        }

        return ResultCode.INVALID_VALUE;
    }
}

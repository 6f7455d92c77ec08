package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.StringHolder;

/**
 * callback interface for file transfer work.
 */
public interface TransferCallback {
    /**
     * push the progress of a transmission to UI
     * @param msgid pending message id
     * @param sessionId id of active transfer session
     * @param itemsToSend total items to send
     * @param itemsSent so far sent
     * @param bytesSent so far sent
     * @param result error if any during transmission
     * @param instance of download manager DB
     */
    void notifyProgress(int msgid, int sessionId, int itemsToSend, int itemsSent, int bytesSent, ResultCode result, DownloadManager instance);

    /**
     * set the result of the send activity.
     * @param msgid pending message id
     * @param outcome of the overall send
     */
    void setResult(int msgid, WorkOutcome outcome);

    /**
     * check if the send was canceled
     * @return true if canceled.
     */
    boolean isCancelled();

    /**
     * check if this send should be aborted due to some problem
     * @param session active transfer session id
     * @param fileSize file transfer totals
     * @param result possible error to abort the transfer
     * @param dlMgr instance to DB
     * @return aborted if true.
     */
    boolean checkResult(int session, int fileSize, ResultCode result, DownloadManager dlMgr);

    /**
     * callback to notify that a transfer session was started
     * @param msgid pending message id
     * @param sessionId id of active transfer session
     * @param itemName item being sent
     * @param itemsToSend total items to send
     * @param iconType type of file transfer
     * @param timeStamp of the file to send
     * @param dlMgr instance to DB
     * @return result of the callback
     */
    boolean startTransfer(int msgid, int sessionId, String itemName, int itemsToSend, int iconType, long timeStamp, DownloadManager dlMgr);

    /**
     * callback to notify that a receiving session started.
     * @param sessionId id of active transfer session
     * @param baseName file being transfered (only filename)
     * @param fileSize bytes to receive
     * @param multiSend whether more than one item is sent
     * @param ipAddr of connecting client
     * @param extra additional text to display
     * @param iconType icon based on filetype
     * @param timeStamp of transfer file
     * @param dlMgr instance to DB
     * @return true when transfer session can continue, false to abort
     */
    boolean startReceive(int sessionId, String baseName, int fileSize, boolean multiSend, String ipAddr, String extra, int iconType, long timeStamp, DownloadManager dlMgr);

    /**
     * check the given client id and message id against this transfer.
     * @param clientId address to check
     * @param message id of message to check
     * @return true on a match
     */
    boolean matchesSession(StringHolder clientId, IntHolder message);
}

package net.zenvalin.android.clnt.transfer;

import android.os.Handler;

import net.zenvalin.android.client.common.DownloadManager;

/**
 * callback interface to the UI for receive progress and messages
 */
public interface ReceiveUi {
    /**
     * notify the user about a message
     * @param body client id
     * @param urlMsg filename or reason
     */
    void showMessage(String body, String urlMsg);

    /**
     * notify the user of send progress
     */
    void onSendProgress(int itemsSent, int itemsToSend, DownloadManager progress3, long bytesSent);

    /**
     * notify the user of receive progress
     */
    void onRecvProgress(int itemsRead, int itemsToRecv, DownloadManager progress3, long bytesRecv);

    /**
     * notify the user that the transfer finished
     */
    void onDone(int bytesSent, int itemsSent, DownloadManager result, long instance);

    /**
     * Runnables posted to this Handler run on the thread of its Looper.
     */
    Handler getHandler();
}

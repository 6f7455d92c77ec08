/*
 * Defines what the transfer code needs from its UI owner. The dialog runnables reach it through
 * getHost() and check getContext() first; a null Context makes them record a result instead of
 * showing a dialog.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.Context;
import android.os.Handler;

import net.zenvalin.android.client.common.DownloadManager;

public interface TransferHost {
    Context getContext();

    Handler getHandler();

    /**
     * notifyProgress, notifyComplete and notifyError take the same four arguments, including the
     * DownloadManager instance.
     */
    void notifyProgress(int what, int arg, DownloadManager manager, long value);

    void handleMessage(Object message);

    void notifyComplete(int what, int arg, DownloadManager manager, long value);

    void postResult(Object result);

    void showNotice(String title, String text);

    void notifyError(int what, int arg, DownloadManager manager, long value);
}

/*
 * Callback contract a receive operation reports through: aggregate counts and progress via update,
 * per-slot results, per-file progress, and detailed task results with direction, paths, task id
 * and size. It also answers isActive and checkFile queries. Each handle method returns a boolean
 * and receives the DownloadManager involved.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

public interface ReceiveCallback {

    void update(int success, int fail, int total, int pending, int progress, DownloadManager downloadManager);

    boolean isActive();

    boolean handleResult(int req_no, int slot, ResultCode result, DownloadManager downloadManager);

    boolean handleFileResult(int req_no, int slot, String filename, int prog, int total, long numBytes, DownloadManager downloadManager);

    boolean handleDetailedResult(int req_no, boolean isUpload, String local, String dest, String filename, int taskId, long taskSize, DownloadManager downloadManager);

    boolean checkFile(String filename);
}

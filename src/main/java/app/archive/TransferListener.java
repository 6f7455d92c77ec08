/*
 * Callbacks for a transfer: queries for cancellation and finish, byte progress, and per-file
 * success or failure with a ResultCode.
 */
package app.archive;

public interface TransferListener
{
    boolean isCancelled();
    boolean onProgress(long done, long total);
    boolean onFileDone(String path, ResultCode retCode, long done, long total);
    boolean onFileFailed(String path, ResultCode retCode, long done, long total);
    boolean isFinished();
}

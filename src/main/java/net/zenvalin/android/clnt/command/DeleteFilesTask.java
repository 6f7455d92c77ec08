/*
 * Deletes files under a local path by calling FileUtils.deleteFiles with the filter, recursion and
 * hidden-file flags. It passes itself as the transfer listener and a SharedDirSecurityChecker
 * bound to the service binder. run replies through handleResponse with a ValueResponse carrying
 * deleteFiles' code, or the cancel code when already cancelled. Once isCancelled2 is true, the
 * listener callbacks return false and record MRET_ERR_CANCELED in the result field. setFilter has
 * to be called before run for its values to reach deleteFiles.
 */
package net.zenvalin.android.clnt.command;

import android.content.Context;

import java.io.File;
import java.util.Set;

public class DeleteFilesTask extends CancellableRequest implements app.archive.TransferListener
{
  private String path = "";
  /**
   * Stays null unless setFilter supplies a set, and is passed to deleteFiles as it is.
   */
  private Set filter = null;
  private boolean recursive = true;
  private boolean skipHidden = false;
  net.zenvalin.android.client.common.IPTPFileSvrService binder = null;
  net.zenvalin.android.client.common.SharedDirSecurityChecker progress = new
                                                                          net.zenvalin.android.client.common.SharedDirSecurityChecker();
  Context context = null;

  public DeleteFilesTask(Context ctx, String foldername,
                               net.zenvalin.android.client.common.IPTPFileSvrService mbinder) {
    path = app.archive.TextUtil.nonNullOrDefault(foldername, "", true);
    binder = mbinder;
    context = ctx;
  }

  @Override
  public boolean isCancelled() {
    return isCancelled2();
  }

  public void setFilter(boolean isrecursive, boolean isSkipHidden, Set fileFilter) {
    filter = fileFilter;
    recursive = isrecursive;
    skipHidden = isSkipHidden;
  }

  @Override
  public boolean onProgress(long total, long current) {
    boolean result = true;
    // Returning false here is how a cancel stops the deletion midway; the cancel code is also
    // stored in result.
    if (isCancelled2()) {
      this.result = app.archive.ResultCode.MRET_ERR_CANCELED;
      result = false;
    }
    return result;
  }

  private app.archive.ResultCode result = app.archive.ResultCode.MRET_SUCCESS;

  @Override
  public boolean onFileDone(String path, app.archive.ResultCode resultCode, long total, long current) {
    boolean ret = true;
    if (isCancelled2()) {
      ret = false;
      result = app.archive.ResultCode.MRET_ERR_CANCELED;
    } else {
      // Each finished file overwrites result, so after a run it holds the code of the last file
      // reported.
      result = resultCode;
    }
    return ret;
  }

  @Override
  public boolean onFileFailed(String path, app.archive.ResultCode resultCode, long total, long current) {
    boolean ret = true;
    // A failed file keeps the previous result and returns true, so deletion goes on past failures
    // unless cancelled.
    if (isCancelled2()) {
      ret = false;
      result = app.archive.ResultCode.MRET_ERR_CANCELED;
    }
    return ret;
  }

  @Override
  protected void run() {
    net.zenvalin.response.BaseResponse response = new net.zenvalin.android.response.ValueResponse();
    if (isCancelled2()) {
      response.setResCode(app.archive.ResultCode.MRET_ERR_CANCELED.getCode());
    } else {
      // The checker must receive the binder before deleteFiles runs, since the checker is handed
      // to it.
      progress.setSharedDirChecker(binder);
      response.setResCode(net.zenvalin.android.client.common.FileUtils.deleteFiles(context,new File(path),
                                                                                   filter,recursive,skipHidden,this,progress).getCode());
    }
    handleResponse(response);
  }

  @Override
  public boolean isFinished() {
    boolean ret = true;
    // Reports not finished while cancelled, and records the cancel code like the other callbacks.
    if (isCancelled2()) {
      ret = false;
      result = app.archive.ResultCode.MRET_ERR_CANCELED;
    }
    return ret;
  }

}

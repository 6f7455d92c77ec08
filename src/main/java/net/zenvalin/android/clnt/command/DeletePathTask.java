/*
 * Deletes one local path, passing itself as the listener and a SharedDirSecurityChecker bound to
 * the service binder. Unlike DeleteFilesTask, it keeps no result field.
 */
package net.zenvalin.android.clnt.command;

import android.content.Context;

import java.io.File;

/**
 * Runs FileUtils.deletePathChecked on path with the four flags, and replies with its result code.
 * Every progress callback returns false once cancelled. No per-file outcome is kept.
 */
public class DeletePathTask extends CancellableRequest implements app.archive.TransferListener {
  private String path = "";
  private boolean recursive = false;
  private boolean overwrite = false;
  private boolean preserveAttrs = false;
  private boolean followLinks = false;
  /**
   * Handed to the checker in run; it may be null until then without effect.
   */
  net.zenvalin.android.client.common.IPTPFileSvrService binder = null;
  net.zenvalin.android.client.common.SharedDirSecurityChecker progress = new
                                                                          net.zenvalin.android.client.common.SharedDirSecurityChecker();

  private Context context = null;

  /**
   * The four booleans reach deletePathChecked positionally, so reordering the call or these
   * parameters would silently swap their meaning.
   */
  public DeletePathTask(Context ctx, String foldername, boolean isRecursive,
                           boolean isOverwrite, boolean isPreserveAttrs, boolean isFolowLinks,
                           net.zenvalin.android.client.common.IPTPFileSvrService mbinder) {
    context = ctx;
    path = app.archive.TextUtil.nonNullOrDefault(foldername, "", true);
    recursive = isRecursive;
    overwrite = isOverwrite;
    preserveAttrs = isPreserveAttrs;
    followLinks = isFolowLinks;
    binder = mbinder;
  }

  @Override
  public boolean isCancelled() {
    return isCancelled2();
  }

  @Override
  public boolean onProgress(long total, long current) {
    // Any true return lets the deletion continue; a cancel turns every callback false.
    return !(isCancelled2());

  }

  @Override
  public boolean onFileDone(String path, app.archive.ResultCode resultCode, long total, long current) {
    return !(isCancelled2());
  }

  @Override
  public boolean onFileFailed(String path, app.archive.ResultCode resultCode, long total, long current) {
    return !(isCancelled2());
  }

  @Override protected void run() {
    net.zenvalin.response.BaseResponse response = new net.zenvalin.android.response.ValueResponse();
    // A task cancelled before it starts skips the file work entirely but still sends a reply.
    if (isCancelled2()) {
      response.setResCode(app.archive.ResultCode.MRET_ERR_CANCELED.getCode());
    }
    else {
      // The checker is bound here, just before use, so it always sees the binder given to the
      // constructor.
      progress.setSharedDirChecker(binder);
      response.setResCode(net.zenvalin.android.client.common.FileUtils.deletePathChecked(context, new File(path),
                                                                                             recursive, overwrite, preserveAttrs, followLinks, this, progress).getCode());

    }
    handleResponse(response);
  }

  @Override
  public boolean isFinished() {
    // Returns false only while cancelled.
    return !(isCancelled2());
  }
}

/*
 * On the UI thread, closes the request dialog and resets fetch state, notifies the activity with
 * the base path and current query path when refreshDevice is set, then tries to open the video.
 * Success, timeout and cancellation all start an external player on the URI. Other codes show a
 * failure alert naming activity.pendingPath, and a null result does nothing after cleanup.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.response.BaseResponse;

import net.zenvalin.android.clnt.R;

class VideoViewRunnable
implements Runnable
{
  final SFLPTPFSFileListActivity activity;
  BaseResponse result = null;
  String videoUri = "";
  boolean refreshDevice = false;

  VideoViewRunnable(SFLPTPFSFileListActivity a, String u, BaseResponse r, boolean f)
  {
    activity = a;
    videoUri = TextUtil.nonNullOrDefault(u, "", false);
    result = r;
    refreshDevice = f;
  }
  
  
  @Override
  public void run()
  {
    activity.dismissRequestDialog();
    activity.resetFetchState();

    // This needs a non-null current query, because its path is read directly.
    if (refreshDevice) {
      activity.onMessageReceived(
          activity.getBasePath(),
          activity.getCurrentQuery().getPath());
    }

    if (result != null)
    { 
      // Timeout and cancellation are accepted along with success, so the player is opened even
      // when validation did not finish.
      if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode()
          || ResultCode.MRET_ERR_TIMEOUT.getCode() == result.getResCode()
          || ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode())
      {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(videoUri), "video/*");

        try {
          activity.startActivity(i);
          // reloadOnResume is set only after startActivity returns; both failure paths clear it.
          activity.reloadOnResume = true;
          ProxyUrlManager.getInstance().addActiveName(activity.tmpDir);
        } 
        catch (ActivityNotFoundException e) {
          Resources res = activity.getResources();
          activity.reloadOnResume = false;
          activity.showAlert(
              res.getString(R.string.notify),
              res.getString(R.string.viewmediafile_fail_msg_f, TextUtil.baseName(activity.pendingPath)),
              0, true);
        }
      }
      else {
        Resources res = activity.getResources();
        activity.reloadOnResume = false;

        activity.showAlert(
            res.getString(R.string.notify),
            res.getString(R.string.viewmediafile_fail_msg_f, TextUtil.baseName(activity.pendingPath)),
            0, true);
      }
    }
  }
  
  
}

/*
 * Resumes playback when the user picks "continue". An existing temp file is copied to the proxy
 * offset file named after it; then the URI is opened, video through the activity's openUrl and
 * anything else through an ACTION_VIEW intent on the proxy's local URL.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import java.io.File;

import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.ProxyUrlManager;

import net.zenvalin.android.clnt.R;

class MediaContinueClickListener
implements DialogInterface.OnClickListener
{
  final SFLPTPFSFileListActivity activity;
  Uri uri = null;
  File file = null;
  boolean isVideo = true;
  
  
  MediaContinueClickListener(SFLPTPFSFileListActivity a, boolean video, Uri u, File f)
  {
    activity = a;
    uri = u;
    file = f;
    isVideo = video;
  }
  
  
  @Override
  public void onClick(DialogInterface pd, int which)
  {
    try
    {
      // A missing or null temp file only skips the copy; playback still starts.
      if (file != null && file.exists()) {
        FileUtils.copyFile(
            file, ProxyUrlManager.getInstance().getOffsetFile(file.getName()));
      }

      if (isVideo) {
        activity.openUrl(uri.toString());
      }
      else {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(
            Uri.parse(ProxyUrlManager.getInstance().toLocalUrl(uri.toString())),
            (isVideo) ? "video/*" : "audio/*");

        activity.startActivity(i);
        ProxyUrlManager.getInstance().addActiveName(activity.tmpDir);
        activity.reloadOnResume = true;
      }
    }
    catch (ActivityNotFoundException e) {
      // Only a missing handler app is caught: the reload flag is cleared and an alert is shown.
      activity.reloadOnResume = false;
      Resources res = activity.getResources();

      activity.showAlert(
          res.getString(R.string.notify),
          res.getString(R.string.viewfile_fail_msg),
          0, true);
    }
  } 
}

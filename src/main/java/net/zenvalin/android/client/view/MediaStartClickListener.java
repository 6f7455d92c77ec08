/*
 * Restarts playback from the beginning when the user picks "start". The partial temp file and its
 * proxy offset file are deleted, then the URI is opened: video through the activity's openUrl,
 * anything else through an ACTION_VIEW intent on the proxy's local URL.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import java.io.File;

import net.zenvalin.android.client.common.ProxyUrlManager;

import net.zenvalin.android.clnt.R;

class MediaStartClickListener
implements DialogInterface.OnClickListener
{
  final SFLPTPFSFileListActivity activity;
  Uri uri = null;
  File file = null;
  boolean isVideo = true;
  
  
  MediaStartClickListener(SFLPTPFSFileListActivity a, boolean video, Uri u, File f)
  {
    activity = a;
    uri = u;
    file = f;
    isVideo = video;
  }
  
  
  @Override
  public void onClick(DialogInterface pd, int which)
  {
    if (file != null) {
      try
      {
        // Deletion failures are swallowed, so playback proceeds even if the old files remain.
        file.delete();

        File offset_file = ProxyUrlManager.getInstance().getOffsetFile(file.getName());
        if (offset_file != null && offset_file.exists()) offset_file.delete();
      }
      catch (Exception e){ }
    }
    
    if (isVideo) {
      activity.openUrl(uri.toString());
    }
    else {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(
          Uri.parse(ProxyUrlManager.getInstance().toLocalUrl(uri.toString())),
          (isVideo) ? "video/*" : "audio/*");
      
      try {
        activity.startActivity(i);
        ProxyUrlManager.getInstance().addActiveName(activity.tmpDir);
        // reloadOnResume is set only after startActivity succeeds. A missing handler app leaves it
        // unchanged and shows an alert.
        activity.reloadOnResume = true;
      }
      catch (ActivityNotFoundException e) {
        Resources res = activity.getResources();
        
        activity.showAlert(
            res.getString(R.string.notify),
            res.getString(R.string.viewfile_fail_msg),
            0, true);
      }
    }
  } 
}

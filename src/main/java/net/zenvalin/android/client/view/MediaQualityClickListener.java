/*
 * Starts playback at the quality picked in a MediaQualitySelectDialog. configure supplies two
 * candidate URIs, and the chosen quality with its "first" flag decides which one is dropped. The
 * surviving URI is rebuilt with that quality, using the quality-suffixed temp file name as file
 * id, and then played. If the primary survives and its temp file already exists, the user is asked
 * to continue or restart through MediaContinueClickListener or MediaStartClickListener. onClick
 * overwrites the URIs and temp file, so configure must run again before another click.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.client.common.FileRequestInfo;
import net.zenvalin.android.client.common.MediaQuality;
import net.zenvalin.android.client.common.MediaQualitySelectDialog;
import net.zenvalin.android.client.common.ProxyUrlManager;

import net.zenvalin.android.clnt.R;

class MediaQualityClickListener
implements DialogInterface.OnClickListener
{
  final SFLPTPFSFileListActivity activity;
  /**
   * Shared parser and builder, reset before each parse.
   */
  FileRequestInfo options = new FileRequestInfo();
  Uri primaryUri = null;
  Uri secondaryUri = null;
  File tempFile = null;
  String fileName = "";
  boolean isVideo = true;
  /**
   * Checked only on the primary path, after its URL has been rebuilt.
   */
  boolean outOfSpace = false;
  boolean highQualityFirst = false;
  boolean mediumQualityFirst = false;
  boolean lowQualityFirst = false;
  
  MediaQualityClickListener(SFLPTPFSFileListActivity a)
  {
    activity = a;
    primaryUri = null;
    secondaryUri = null;
    tempFile = null;
    isVideo = true;
    outOfSpace = false;
    highQualityFirst = false;
    mediumQualityFirst = false;
    lowQualityFirst = false;
  }
  
  public void configure(
      String file_name,
      Uri u1, Uri u2,
      File temp,
      boolean high_first,
      boolean medium_first,
      boolean low_first
      )
  {
    fileName = (file_name == null) ? "" : file_name;
    primaryUri = u1;
    secondaryUri = u2;
    tempFile = temp;
    highQualityFirst = high_first;
    mediumQualityFirst = medium_first;
    lowQualityFirst = low_first;
  }
  
  public void setOutOfSpace(boolean b)
  {
    outOfSpace = b;
  }
 
  @SuppressWarnings("deprecation")
  @Override
  public void onClick(DialogInterface pd, int which)
  {
    Resources res = activity.getResources();

    if (pd instanceof MediaQualitySelectDialog)
    {
      MediaQuality q = ((MediaQualitySelectDialog)pd).getQuality();

      // A set "first" flag drops the primary, so the secondary plays; an unset flag drops the
      // secondary. For example, HIGH with highQualityFirst true plays secondaryUri. ORIGINAL
      // always drops the primary.
      if (MediaQuality.HIGH == q) {
        if (highQualityFirst) {
          primaryUri = null;
        }
        else {
          secondaryUri = null;
        }
      }
      else if (MediaQuality.LOW == q) {
        if (lowQualityFirst) {
          primaryUri = null;
        }
        else {
          secondaryUri = null;
        }
      }
      else if (MediaQuality.ORIGINAL == q) {
        primaryUri = null;
      }
      else {
        // Any other value, including MEDIUM or null, is handled as MEDIUM, and that value is then
        // used for the URL and file suffix.
        q = MediaQuality.MEDIUM;
        
        if (mediumQualityFirst) {
          primaryUri = null;
        }
        else {
          secondaryUri = null;
        }
      }
      
      // The temp name gets a quality suffix, "clip" becoming "clip." plus qualityToString(q), so
      // each quality has its own temp name.
      if (tempFile != null) {
        tempFile = new File(
            tempFile.getParent(),
            tempFile.getName() + "." + ProxyUrlManager.qualityToString(q)
            );
      }

      Intent i = null;
      
      if (primaryUri != null) {
        options.reset();
        // The URI is rebuilt only when parsing succeeds; otherwise the configured URI is used as
        // is. The file id is replaced only when the parsed id is non-empty.
        if (ResultCode.MRET_SUCCESS == options.parse(primaryUri.toString())) {
          options.quality = q;

          if (tempFile != null && !options.fileId.isEmpty()) {
            options.fileId = tempFile.getName();
          }

          primaryUri = Uri.parse(options.buildUrl(false));
        }
 
        // Out of space stops the click with an alert before anything is played.
        if (outOfSpace) {
          activity.showAlert(
              res.getString(R.string.notify),
              res.getString(R.string.viewmediafile_fail_outofspace_msg_f, TextUtil.baseName(fileName)),
              0, true);
          return;
        }

        // Both choice listeners get the same rebuilt URI and suffixed temp file.
        if (tempFile != null && tempFile.exists()) {
          String txt_mesg = res.getString(R.string.mediaview_continue_msg);

          new AlertDialog.Builder(activity)
          .setTitle(R.string.confirm)
          .setMessage(Html.fromHtml(txt_mesg))
          .setPositiveButton(R.string.mediaview_continue,
              new MediaContinueClickListener(activity, isVideo, primaryUri, tempFile))
              .setNegativeButton(R.string.mediaview_start, 
                  new MediaStartClickListener(activity, isVideo, primaryUri, tempFile))
                  .show();

          return;
        }
        else {
          // With no existing temp file, any leftover offset file is deleted and errors are
          // ignored.
          try {
            ProxyUrlManager.getInstance().getOffsetFile(tempFile.getName()).delete();
          }
          catch (Exception e) { }
        }

        activity.reloadOnResume = true;

        // Video goes through openUrl and leaves i null, so no intent is started below.
        if (isVideo) {
          activity.openUrl(primaryUri.toString());
        }
        else {
          i = new Intent(Intent.ACTION_VIEW);
          i.setDataAndType(
              Uri.parse(ProxyUrlManager.getInstance().toLocalUrl(primaryUri.toString())),
              (isVideo) ? "video/*" : "audio/*");
        }
      }
      else {
        // If the chosen quality dropped the primary and no secondary was configured, only an alert
        // is shown.
        if (secondaryUri == null) {
          activity.showAlert(
              res.getString(R.string.notify),
              res.getString(R.string.viewmediafile_fail_msg_f, TextUtil.baseName(fileName)),
              0, true);
          return;
        }
        
        options.reset();
        if (ResultCode.MRET_SUCCESS == options.parse(secondaryUri.toString())) {
          options.quality = q;

          if (tempFile != null && !options.fileId.isEmpty()) {
            options.fileId = tempFile.getName();
          }

          secondaryUri = Uri.parse(options.buildUrl(false));
        }

        // The secondary plays from the start, so the temp file and its offset file are deleted and
        // errors are ignored.
        if (tempFile != null) {
          try {
            tempFile.delete();
          }
          catch (Exception e) { }

          try {
            ProxyUrlManager.getInstance().getOffsetFile(tempFile.getName()).delete();
          }
          catch (Exception e) { }
        }

        i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(
            Uri.parse(ProxyUrlManager.getInstance().toLocalUrl(secondaryUri.toString())),
            (isVideo) ? "video/*" : "audio/*");
      }

      if (i != null)
      {
        try {
          activity.startActivity(i);
          ProxyUrlManager.getInstance().addActiveName(activity.tmpDir);
        } 
        catch (ActivityNotFoundException e) {
          // reloadOnResume was set before playback, so it is cleared again when no app can open
          // the intent.
          activity.reloadOnResume = false;

          activity.showAlert(
              res.getString(R.string.notify),
              res.getString(R.string.viewmediafile_fail_msg_f, TextUtil.baseName(fileName)),
              0, true);
        }
      }
    }
  }
 
}

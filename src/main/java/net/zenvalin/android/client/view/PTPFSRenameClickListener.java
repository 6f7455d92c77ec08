/*
 * Sends the configured source path and the new path typed in the dialog to the activity's
 * startTaskWithPair. Nothing happens until configure supplies a dialog, and a null source path
 * becomes an empty string.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import app.archive.TextUtil;

import net.zenvalin.android.client.common.PathInputDialog;

class PTPFSRenameClickListener
implements View.OnClickListener
{
  final SFLPTPFSFileListActivity activity;
  String path = "";
  PathInputDialog dialog = null;
  
  PTPFSRenameClickListener(SFLPTPFSFileListActivity a)
  {
    activity = a;
    path = "";
    dialog = null;
  }
  
  void configure(String p, PathInputDialog dlg)
  {
    path = TextUtil.nonNullOrDefault(p, "", true);
    dialog = dlg;
  }
  
  @Override
  public void onClick(View v)
  {
    if (dialog != null) {
      activity.startTaskWithPair(path, dialog.getPath(), dialog);
    }
  }
  
}

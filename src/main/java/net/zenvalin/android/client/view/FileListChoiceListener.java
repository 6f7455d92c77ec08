/*
 * Passes the list given to setItems, together with the low, medium and high choices read from a
 * MediaQualityDialog, to the activity's addToPlaylist when a dialog button is clicked.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import java.util.List;

import net.zenvalin.android.client.common.MediaQualityDialog;

class FileListChoiceListener
implements DialogInterface.OnClickListener
{
  final SFLPTPFSFileListActivity activity;
  List items = null;
  
  
  FileListChoiceListener(SFLPTPFSFileListActivity a)
  {
    activity = a;
    items = null;
  }
  
  
  public void setItems(List l)
  {
    items = l;
  }
  
  
  @Override
  public void onClick(DialogInterface pd, int which) 
  {
    activity.getResources();
    
    // Clicks from any other dialog type are ignored, and the which argument is never consulted.
    if (pd instanceof MediaQualityDialog)
    {
      MediaQualityDialog dlg = (MediaQualityDialog)pd;
      activity.addToPlaylist(
          items,
          dlg.isLowChecked(),
          dlg.isMediumChecked(),
          dlg.isHighChecked());
    }
  }
  
 
}

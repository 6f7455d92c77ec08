/*
 * Shows a help message when the original-quality option is checked for a file whose name does not
 * end in ".mp4", in any letter case. Unchecking does nothing.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.CompoundButton;
import android.widget.Toast;

import net.zenvalin.android.clnt.R;

class OriginalQualityCheckListener
implements CompoundButton.OnCheckedChangeListener
{
  final SFLPTPFSFileListActivity activity;
  String fileName = "";
  
  OriginalQualityCheckListener(SFLPTPFSFileListActivity a)
  {
    activity = a;
    fileName = "";
  }
  
  public void setFileName(String s)
  {
    // A null name is ignored and the previous name is kept.
    if (s != null) {
      fileName = s;
    }
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if (isChecked) {
      if (!fileName.toLowerCase().endsWith(".mp4")) {
        Resources res = activity.getResources();
        if (res != null) {
          activity.showAlert(
              res.getString(R.string.notify),
              res.getString(R.string.mediaquality_original_help_msg),
              0, true);
        }
        else {
          // If resources are unavailable, the same help text is shown as a long toast instead of
          // an alert.
          Toast.makeText(activity, R.string.mediaquality_original_help_msg, Toast.LENGTH_LONG).show();
        }
      }
    }
      
  }
  
}

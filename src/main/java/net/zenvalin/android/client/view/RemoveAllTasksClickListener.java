/*
 * Opens a yes/no alert on the activity asking the user to confirm removing all tasks. The click
 * itself changes nothing else.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import net.zenvalin.android.clnt.R;

class RemoveAllTasksClickListener implements View.OnClickListener {
  final SFLSettingActivity activity;
  RemoveAllTasksClickListener(SFLSettingActivity a) {
    activity = a;
  }
  public void onClick(View v) {
    Resources res = activity.getResources();
    activity.showAlertWithButtons(res.getString(R.string.confirm)
      , res.getString(R.string.removealltask_msg)
      , 4
      , true
      , res.getString(R.string.yes)
      , res.getString(R.string.no));
  }
}

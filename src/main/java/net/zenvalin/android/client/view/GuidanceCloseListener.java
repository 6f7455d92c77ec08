/*
 * Forwards a click on the guidance close control to the activity's onCloseBtnClick, passing the
 * clicked view.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class GuidanceCloseListener implements android.view.View.OnClickListener
{
  final SFLGuidanceActivity activity;

  GuidanceCloseListener(SFLGuidanceActivity a)
  {
    activity = a;
  }

  @Override
  public void onClick(View v)
  {
    // 完了
    activity.onCloseBtnClick(v);
  }
}

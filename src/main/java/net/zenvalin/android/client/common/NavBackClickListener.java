/*
 * Handles the nav back button. It is ignored while the progress view shows and otherwise steps up
 * one folder. Unlike the back key, it never dismisses on the root list.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class NavBackClickListener implements View.OnClickListener
{
  final FileListDialog dialog;

  NavBackClickListener(FileListDialog file)
  {
    dialog = file;
  }

  @Override
  public void onClick(View v)
  {
    if (dialog.isProgressShowing())
    {
      return;
    }

    dialog.navigateBack();
  }
}

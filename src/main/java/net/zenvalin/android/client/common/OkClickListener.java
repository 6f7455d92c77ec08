/*
 * Handles the OK button. It sets the dialog's clicked flag, passes the dialog and button code 1 to
 * the optional positive listener, then dismisses the dialog, which also runs
 * DialogDismissListener.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class OkClickListener implements View.OnClickListener
{
  final FileListDialog dialog;

  OkClickListener(FileListDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v)
  {
    dialog.clicked = true;

    if (dialog.positiveListener != null)
    {
      dialog.positiveListener.onClick(dialog, 1);
    }

    dialog.dismiss();
  }
}

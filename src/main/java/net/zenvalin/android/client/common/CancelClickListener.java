/*
 * Handles the Cancel button. It sets the dialog's clicked flag, passes the dialog and button code
 * 2 to the optional negative listener, then dismisses the dialog.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class CancelClickListener implements View.OnClickListener
{
  final FileListDialog dialog;

  CancelClickListener(FileListDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v)
  {
    dialog.clicked = true;

    if (dialog.negativeListener != null)
    {
      dialog.negativeListener.onClick(dialog, 2);
    }

    dialog.dismiss();
  }
}

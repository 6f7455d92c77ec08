/*
 * Runs when the folder dialog closes. It logs the dismissal and, when the dialog's context is an
 * SFLBaseActivity, calls its untrackDialog. Then it forwards to the caller's dismissListener if
 * one is set. FileListDialog installs it in onCreate, so it runs on every dismiss of that dialog.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.content.DialogInterface;

import app.archive.IoUtils;
import net.zenvalin.android.client.view.SFLBaseActivity;

class DialogDismissListener implements DialogInterface.OnDismissListener
{
  final FileListDialog dialog;

  DialogDismissListener(FileListDialog file)
  {
    dialog = file;
  }

  @Override
  public void onDismiss(DialogInterface arg0)
  {
    Context context = dialog.context;

    IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$$Collision Dialog Dissmiss called");

    if (context instanceof SFLBaseActivity)
    {
      ((SFLBaseActivity) context).untrackDialog(dialog);
    }

    if (dialog.dismissListener != null)
    {
      dialog.dismissListener.onDismiss(arg0);
    }
  }
}

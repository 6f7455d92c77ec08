package net.zenvalin.android.client.common;

import android.content.Context;
import android.content.DialogInterface;

import app.archive.IoUtils;
import net.zenvalin.android.client.view.SFLBaseActivity;

class TreeDismissListener implements DialogInterface.OnDismissListener {

  final OpenDocumentTreeDialog dialog;

  TreeDismissListener(OpenDocumentTreeDialog dialog_) {
    super();
    this.dialog = dialog_;
  }

  @Override
  public void onDismiss(DialogInterface dialog_) {
    // This runs on every dismissal, including the back key and programmatic dismiss, so
    // unregistering here always balances trackDialog in onCreate.
    Context context = this.dialog.hostContext;
    
    IoUtils.reportMessage(
        "$$$$$$$$$$$$$$$$$$$$$$$$$$Collision Dialog Dissmiss called" );
    if (context instanceof SFLBaseActivity) {
      ((SFLBaseActivity) context).untrackDialog(this.dialog);  // stop tracking this dialog
    }
    // The caller's listener runs last and receives the dismissed dialog.
    if (null != this.dialog.dismissListener) {
      this.dialog.dismissListener.onDismiss(dialog_);
    }
  }
}

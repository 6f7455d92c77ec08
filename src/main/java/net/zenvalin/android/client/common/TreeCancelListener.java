/*
 * Handles the dialog's cancel button: with a negative listener set, it marks userDismissed and
 * calls it with 2, and it always dismisses the dialog.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class TreeCancelListener implements View.OnClickListener {

  final OpenDocumentTreeDialog dialog;

  TreeCancelListener(OpenDocumentTreeDialog dialog) {
    super();
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (null != dialog.negativeListener) {
      dialog.userDismissed = true;
      dialog.negativeListener.onClick(dialog, 2);
    }
    dialog.dismiss();
  }

}

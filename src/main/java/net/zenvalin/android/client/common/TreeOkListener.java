/*
 * Handles the dialog's OK button: with a positive listener set, it marks userDismissed before
 * calling it with 1, and it always dismisses the dialog.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class TreeOkListener implements View.OnClickListener {

  final OpenDocumentTreeDialog dialog;

  TreeOkListener(OpenDocumentTreeDialog dialog) {
    super();
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (null != dialog.positiveListener) {
      dialog.userDismissed = true;
      dialog.positiveListener.onClick(dialog, 1);
    }
    dialog.dismiss();
  }
}

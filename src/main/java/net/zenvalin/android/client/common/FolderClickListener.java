/*
 * Forwards a click on the folder button of a MediaSelectDialog to the dialog's item listener with
 * FOLDER as the choice. With no listener set, the click does nothing.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class FolderClickListener implements View.OnClickListener {

  final MediaSelectDialog dialog;

  FolderClickListener(MediaSelectDialog dialog) {
    super();
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (null != dialog.itemListener) {
      dialog.itemListener.onClick(dialog, MediaSelectDialog.FOLDER);
    }
  }

}

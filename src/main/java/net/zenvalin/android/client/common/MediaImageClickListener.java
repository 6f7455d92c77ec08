/*
 * Forwards a click on the image button of a MediaSelectDialog to its item listener with IMAGE as
 * the choice. With no listener set, the click does nothing.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class MediaImageClickListener implements View.OnClickListener {

  final MediaSelectDialog dialog;

  MediaImageClickListener(MediaSelectDialog dialog) {
    super();
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (null != dialog.itemListener) {
      dialog.itemListener.onClick(dialog, MediaSelectDialog.IMAGE);
    }
  }

}

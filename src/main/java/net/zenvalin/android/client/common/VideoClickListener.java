/*
 * Forwards a click on the video button of a MediaSelectDialog to its item listener with VIDEO as
 * the choice. With no listener set, the click does nothing.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class VideoClickListener implements View.OnClickListener {

  final MediaSelectDialog dialog;

  VideoClickListener(MediaSelectDialog dialog) {
    super();
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (null != dialog.itemListener) {
      dialog.itemListener.onClick(dialog, MediaSelectDialog.VIDEO);
    }
  }

}

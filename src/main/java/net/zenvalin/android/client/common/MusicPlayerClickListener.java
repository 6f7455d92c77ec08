/*
 * Forwards a click on the music player button of a MediaSelectDialog to its item listener with
 * MUSICPLAYER as the choice. With no listener set, the click does nothing.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class MusicPlayerClickListener implements View.OnClickListener {

  final MediaSelectDialog dialog;

  MusicPlayerClickListener(MediaSelectDialog dialog) {
    super();
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (null != dialog.itemListener) {
      dialog.itemListener.onClick(dialog, MediaSelectDialog.MUSICPLAYER);
    }
  }

}

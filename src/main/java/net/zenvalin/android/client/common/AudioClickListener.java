/*
 * Forwards a click on the audio button of a MediaSelectDialog to the dialog's item listener with
 * AUDIO as the choice. With no listener set, the click does nothing.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class AudioClickListener implements View.OnClickListener {

  final MediaSelectDialog dialog;

  AudioClickListener(MediaSelectDialog dialog) {
    super();
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (null != dialog.itemListener) {
      dialog.itemListener.onClick(dialog, MediaSelectDialog.AUDIO);
    }
  }

}

/*
 * Dismisses the media selection dialog on a cancel click; the item button listeners never dismiss
 * it themselves.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class MediaCancelListener implements View.OnClickListener {

  final MediaSelectDialog dialog;

  MediaCancelListener(MediaSelectDialog dialog) {
    super();
    this.dialog = dialog;
  }

  @Override
  public void onClick(View arg0) {
    dialog.dismiss();
  }

}

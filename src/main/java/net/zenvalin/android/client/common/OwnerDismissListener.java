package net.zenvalin.android.client.common;

import android.view.View;

/**
 * A click listener that simply dismisses the owner dialog.
 */
class OwnerDismissListener implements View.OnClickListener {

  final UncompressDialog owner;
  OwnerDismissListener(final UncompressDialog owner) {
    this.owner = owner;
  }

  /**
   * Any click on the bound view closes the owning UncompressDialog.
   */
  @Override
  public void onClick(View v) {
    this.owner.dismiss();
  }
}

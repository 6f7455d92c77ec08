package net.zenvalin.android.client.common;

import android.view.View;

/**
 * A click listener that simply dismisses the owner dialog.
 */
class CommonInputDismissListener implements View.OnClickListener {

  final CommonInputDialog owner;
  CommonInputDismissListener(final CommonInputDialog owner) {
    this.owner = owner;
  }

  /**
   * Any click on the bound view closes the owning input dialog.
   */
  @Override
  public void onClick(View v) {
    this.owner.dismiss();
  }
}

package net.zenvalin.android.client.common;

import android.view.View;

/**
 * A click listener that simply dismisses the owner dialog.
 */
class EditDeviceInfoDismissListener implements View.OnClickListener {

  final EditDeviceInfoDialog owner;
  EditDeviceInfoDismissListener(final EditDeviceInfoDialog owner) {
    this.owner = owner;
  }

  /**
   * Any click on the bound view closes the owning device edit dialog.
   */
  @Override
  public void onClick(View v) {
    this.owner.dismiss();
  }
}

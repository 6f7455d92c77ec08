package net.zenvalin.android.client.common;

import android.view.View;

/**
 * A click listener that simply dismisses the owner dialog.
 */
class UserInfoDismissListener implements View.OnClickListener {

  final UserInfoEditDialog owner;
  UserInfoDismissListener(final UserInfoEditDialog owner) {
    this.owner = owner;
  }

  /**
   * Any click on the bound view closes the owning user edit dialog.
   */
  @Override
  public void onClick(View v) {
    this.owner.dismiss();
  }
}

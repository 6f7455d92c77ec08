/*
 * Opens the delete-user password dialog for the stored user id when its view is clicked. It wires
 * the dialog to the activity's shared loginCallback, which handles its left button and needs to
 * know which dialog it belongs to.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.PasswordDialog;
import net.zenvalin.android.clnt.R;

class DelUserClickListener implements View.OnClickListener {
  final SFLSettingActivity activity;
  DelUserClickListener(SFLSettingActivity a) {
    activity = a;
  }
  public void onClick(View v) {
    Resources res = activity.getResources();

    PasswordDialog editDialog = new PasswordDialog(activity);
    // The callback gets the dialog before show, so it already holds it when the left button fires.
    activity.loginCallback.setItem(editDialog);
    editDialog.setTitleText(res.getString(R.string.deluser))
      .setContentsText(AppPrefs.getInstance().getUserId())
      .setHideConfirmInput(true)
      .setLeftClickListener(activity.loginCallback)
      .show();
  }
}

/*
 * Opens the change-password dialog for the stored user id on click. It registers the dialog with
 * the activity's passwordCallback, which also handles its left button.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.PasswordDialog;
import net.zenvalin.android.clnt.R;

class ModPasswordClickListener implements View.OnClickListener {
  final SFLSettingActivity activity;
  ModPasswordClickListener(SFLSettingActivity a) {
    activity = a;
  }
  public void onClick(View v) {
    Resources res = activity.getResources();

    PasswordDialog editDialog = new PasswordDialog(activity);
    // Set before show so the callback holds this dialog when the button fires. Unlike the
    // delete-user dialog, the confirm input is left at its default.
    activity.passwordCallback.setItem(editDialog);
    editDialog.setTitleText(res.getString(R.string.modpassword))
      .setContentsText(AppPrefs.getInstance().getUserId())
      .setLeftClickListener(activity.passwordCallback)
      .show();
  }
}

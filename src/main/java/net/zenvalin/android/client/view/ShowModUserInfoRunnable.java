/*
 * Shows the edit-profile dialog on the UI thread, prefilled with the name and email of the first
 * user fetched by SettingsUserInfoThread. It registers the dialog with the activity's
 * unlockCallback, which handles its left button.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import java.util.List;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.UserInfoEditDialog;
import net.zenvalin.android.clnt.R;
import net.zenvalin.response.UserInfo;

class ShowModUserInfoRunnable implements Runnable {
  final SettingsUserInfoThread owner;
  private final List userList;
  ShowModUserInfoRunnable(SettingsUserInfoThread p, List list) {
    owner = p;
    userList = list;
  }
  public void run() {
    String nick = "";
    String email = "";
    // Only the first entry is read, and it must be a UserInfo or the cast throws. An empty list
    // leaves both fields blank.
    if (0 < userList.size()) {
      UserInfo data = (UserInfo) userList.get(0);
      nick = data.getUserName();
      email = data.getEmailAddr();
    }
    owner.activity.dismissRequestDialog();
    Resources res = owner.activity.getResources();
    UserInfoEditDialog editDialog = new UserInfoEditDialog(owner.activity);
    // Registered before show so the callback already holds this dialog when the button fires.
    owner.activity.unlockCallback.setItem(editDialog);
    editDialog.setTitle(res.getString(R.string.moduserinfo))
      .setMessage(AppPrefs.getInstance().getUserId())
      .setNameHint(res.getString(R.string.usernickname_input_msg))
      .setNameText(nick)
      .setEmailHint(res.getString(R.string.useremailaddr_input_msg))
      .setEmailText(email)
      .setLeftListener(owner.activity.unlockCallback)
      .show();
  }
}

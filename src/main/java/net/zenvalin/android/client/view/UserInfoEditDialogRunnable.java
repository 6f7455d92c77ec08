/*
 * Opens the user-info edit dialog on the UI thread after UserInfoFetchThread has loaded the
 * profile. It prefills name and email from the first UserInfo in the list and wires
 * activity.infoAction in as both the dialog's entry and its left-button listener.
 */
package net.zenvalin.android.client.view;

class UserInfoEditDialogRunnable implements java.lang.Runnable {
   final UserInfoFetchThread fetchThread;
   private final java.util.List infolist;

   UserInfoEditDialogRunnable(UserInfoFetchThread f, java.util.List infolist) {
      super();
      fetchThread = f;
      this.infolist = infolist;
   }

   @Override
   public void run() {
      java.lang.String name = "";
      java.lang.String email = "";
      // An empty list leaves both fields as empty strings; only element 0 is read, even when more
      // are returned.
      if (infolist.size() > 0) {
         net.zenvalin.response.UserInfo ui = (net.zenvalin.response.UserInfo)infolist.get(0);
         name = ui.getUserName();
         email = ui.getEmailAddr();
      }
      fetchThread.activity.dismissRequestDialog();
      android.content.res.Resources r = fetchThread.activity.getResources();
      net.zenvalin.android.client.common.UserInfoEditDialog dlg = new net.zenvalin.android.client.common.UserInfoEditDialog(fetchThread.activity);
      // Registered with infoAction before show(), so the action can reach this dialog.
      fetchThread.activity.infoAction.setEntry(dlg);
      dlg.setTitle(r.getString(net.zenvalin.android.clnt.R.string.moduserinfo)).setMessage(net.zenvalin.android.client.common.AppPrefs.getInstance().getUserId()).setNameHint(r.getString(net.zenvalin.android.clnt.R.string.usernickname_input_msg)).setNameText(name).setEmailHint(r.getString(net.zenvalin.android.clnt.R.string.useremailaddr_input_msg)).setEmailText(email).setLeftListener(fetchThread.activity.infoAction).show();
   }
}

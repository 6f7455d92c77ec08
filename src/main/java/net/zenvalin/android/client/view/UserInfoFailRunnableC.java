/*
 * Posted by UserInfoFetchThread when the seed or login step ends with a code that is neither
 * success nor cancel; it closes the request dialog and shows the generic user-info failure alert.
 */
package net.zenvalin.android.client.view;

class UserInfoFailRunnableC implements java.lang.Runnable {
   final UserInfoFetchThread fetchThread;

   UserInfoFailRunnableC(UserInfoFetchThread f) {
      super();
      fetchThread = f;
   }

   @Override
   public void run() {
      fetchThread.activity.dismissRequestDialog();
      final android.content.res.Resources r = fetchThread.activity.getResources();
      fetchThread.activity.showAlert(r.getString(net.zenvalin.android.clnt.R.string.fail), r.getString(net.zenvalin.android.clnt.R.string.getuserinfofail_msg), 0, true);
   }
}

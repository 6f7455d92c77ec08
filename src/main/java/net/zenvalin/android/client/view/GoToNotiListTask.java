/*
 * Runnable that restarts the login activity with CMD set to GOTONOTILIST, clearing the existing
 * task so that activity starts as the root of a new one.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

class GoToNotiListTask implements Runnable {
    final SFLRecvMsgNotiActivity activity;

    GoToNotiListTask(final SFLRecvMsgNotiActivity parent) {
        activity = parent;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, SFLLoginActivity.class);
        intent.putExtra("CMD", "GOTONOTILIST");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

}

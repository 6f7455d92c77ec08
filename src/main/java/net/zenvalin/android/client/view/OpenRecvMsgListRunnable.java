/*
 * Starts SFLRecvMsgListActivity from the held activity when run; FLAG_ACTIVITY_SINGLE_TOP keeps a
 * second copy from being launched when that screen is already on top.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

class OpenRecvMsgListRunnable implements Runnable {

    final SFLUserDevListActivity activity;

    OpenRecvMsgListRunnable(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Intent intent = new Intent(activity, SFLRecvMsgListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}

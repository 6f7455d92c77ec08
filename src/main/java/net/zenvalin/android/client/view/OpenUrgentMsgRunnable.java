/*
 * Starts SFLUrgentMsgActivity from the held activity when run, adding no launch flags, so the
 * target's own launch mode decides whether a new instance appears.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

class OpenUrgentMsgRunnable implements Runnable {

    final SFLUserDevListActivity activity;

    OpenUrgentMsgRunnable(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Intent intent = new Intent(activity, SFLUrgentMsgActivity.class);
        activity.startActivity(intent);
    }
}

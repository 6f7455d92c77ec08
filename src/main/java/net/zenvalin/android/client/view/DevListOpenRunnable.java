/*
 * Opens the device list screen from the login activity reached through a
 * LoginScreenResultRunnable, adding the CMD extra GOTONOTILIST when that activity's goToNotiList
 * flag is set.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

class DevListOpenRunnable
    implements Runnable
{

    final LoginScreenResultRunnable owner;

    DevListOpenRunnable(LoginScreenResultRunnable loginresultrunnable2)
    {
        owner = loginresultrunnable2;
    }

    @Override
    public void run()
    {
        Intent intent = new Intent(owner.activity, SFLUserDevListActivity.class);
        if(owner.activity.goToNotiList)
            intent.putExtra("CMD", "GOTONOTILIST");
        owner.activity.startActivity(intent);
    }
}

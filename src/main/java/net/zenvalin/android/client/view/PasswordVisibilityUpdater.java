/*
 * Shows the activity's freeLoginMsg view when the id field's text equals AppPrefs.getAppName() and
 * hides it as GONE otherwise; it does nothing when freeLoginMsg is null.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.AppPrefs;

class PasswordVisibilityUpdater implements Runnable
{
    final SFLLoginActivity activity;

    PasswordVisibilityUpdater(SFLLoginActivity loginactivity)
    {
        activity = loginactivity;
    }

    @Override
    public void run()
    {
        if(activity.freeLoginMsg != null)
        {
            if(activity.idEdit.getText().toString().equals(AppPrefs.getAppName()))
                activity.freeLoginMsg.setVisibility(View.VISIBLE);
            else
                activity.freeLoginMsg.setVisibility(View.GONE);
        }
    }
}

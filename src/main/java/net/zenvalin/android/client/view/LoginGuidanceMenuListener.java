package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class LoginGuidanceMenuListener
    implements android.view.MenuItem.OnMenuItemClickListener
{

    final SFLLoginActivity activity;

    LoginGuidanceMenuListener(SFLLoginActivity loginactivity)
    {
        activity = loginactivity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuitem)
    {
        Intent intent = new Intent(activity, SFLGuidanceActivity.class);
        // 0x20000000 is FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top is reused instead
        // of stacked.
        intent.addFlags(0x20000000);
        activity.startActivity(intent);
        // Returning true marks the menu click as consumed.
        return true;
    }
}

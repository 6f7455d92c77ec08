/*
 * Menu item listener that opens the guidance screen from the login activity, whichever item it is
 * attached to.
 */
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
        // With FLAG_ACTIVITY_SINGLE_TOP an instance already on top is reused instead
        // of stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        // Returning true marks the menu click as consumed, so it is not passed on.
        return true;
    }
}

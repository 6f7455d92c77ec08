/*
 * Routes a click on the app-lock menu entry to the activity held by the menu adapter, passing no
 * view.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class AppLockSettingClickListener implements View.OnClickListener
{
    final MainMenuAdapter menuAdapter;

    AppLockSettingClickListener(MainMenuAdapter adapter)
    {
        menuAdapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
        menuAdapter.activity.onAppLockSettingBtnClick(null);
    }
}

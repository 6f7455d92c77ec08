/*
 * Passes a click on the server-link menu entry, which is listed only when the application is
 * offline, to the activity without the view.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class PCServerDownLinkClickListener implements View.OnClickListener {
    final MainMenuAdapter menuAdapter;

    PCServerDownLinkClickListener(MainMenuAdapter adapter)
    {
        menuAdapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
        menuAdapter.activity.onPCServerDownLinkBtnClick(null);
    }
}

/*
 * Passes a click on the video-on-PC menu entry, with its view, to the activity held by the menu
 * adapter.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class VideoOnPCClickListener implements View.OnClickListener
{
    final MainMenuAdapter menuAdapter;
    VideoOnPCClickListener(MainMenuAdapter adapter)
    {
        menuAdapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
        menuAdapter.activity.onVideoOnPCBtnClick(v);
    }
}

/*
 * Passes a click on the file-explorer menu entry, with its view, to the activity held by the menu
 * adapter.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class ExplorerClickListener implements View.OnClickListener
{
    final MainMenuAdapter menuAdapter;
    ExplorerClickListener(MainMenuAdapter adapter)
    {
        menuAdapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
        menuAdapter.activity.onFileExplorerBtnClick(v);
    }
}

/*
 * Passes a click on its menu entry, with the clicked view, to the activity's onPC2PCBtnClick
 * through the menu adapter.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class PC2PCClickListener implements View.OnClickListener
{
    final MainMenuAdapter menuAdapter;
    PC2PCClickListener(MainMenuAdapter adapter)
    {
        menuAdapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
        menuAdapter.activity.onPC2PCBtnClick(v);
    }
}

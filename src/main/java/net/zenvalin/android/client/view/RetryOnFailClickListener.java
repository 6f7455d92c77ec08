/*
 * Passes a click on the retry-on-fail menu entry, with its view, to the activity held by the menu
 * adapter.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class RetryOnFailClickListener implements View.OnClickListener
{
    final MainMenuAdapter menuAdapter;
    RetryOnFailClickListener(MainMenuAdapter adapter)
    {
        menuAdapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
        menuAdapter.activity.onRetryOnFailListBtnClick(v);
    }
}

/*
 * Implements DrawerLayout.DrawerListener with empty bodies for all four callbacks, so registering
 * it makes drawer opening, closing, sliding and state changes produce no effect of their own.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class DrawerListenerAdapter implements android.support.v4.widget.DrawerLayout.DrawerListener {

    final SFLUserDevListActivity activity;

    DrawerListenerAdapter(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDrawerStateChanged(int newState) {}

    @Override
    public void onDrawerOpened(View drawerView) {}

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    @Override
    public void onDrawerClosed(View drawerView) {}
}

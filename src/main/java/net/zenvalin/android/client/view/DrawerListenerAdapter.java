package net.zenvalin.android.client.view;

import android.view.View;

/**
 * Every callback is empty, so registering this listener makes drawer events change nothing.
 */
class DrawerListenerAdapter implements android.support.v4.widget.t {

    final SFLUserDevListActivity activity;

    DrawerListenerAdapter(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void a(int newState) {}

    @Override
    public void a(View drawerView) {}

    @Override
    public void a(View drawerView, float slideOffset) {}

    @Override
    public void b(View drawerView) {}
}

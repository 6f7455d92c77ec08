/*
 * A support PopupMenu that listens to its own items. It passes each click to the activity's
 * onOptionsItemSelected and returns that method's answer, so the popup acts like the activity's
 * options menu.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

class OptionsMenuPopup extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    final SFLBaseActivity activity;

    OptionsMenuPopup(SFLBaseActivity activity, Context context, View view) {
        super(context, view);
        this.activity = activity;
        setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return activity.onOptionsItemSelected(menuItem);
    }
}

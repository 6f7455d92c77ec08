package net.zenvalin.android.client.view;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

/**
 * Popup menu whose item clicks are forwarded to the activity's options-menu handling.
 */
class OptionsMenuPopup extends android.support.v7.widget.aa {
    final SFLBaseActivity activity;

    OptionsMenuPopup(SFLBaseActivity activity, Context context, View view) {
        super(context, view);
        this.activity = activity;
    }

    @Override
    public boolean a(android.support.v7.internal.view.menu.i menuBuilder, MenuItem menuItem) {
        // The activity's return value is passed straight back as the click result.
        return activity.onOptionsItemSelected(menuItem);
    }
}

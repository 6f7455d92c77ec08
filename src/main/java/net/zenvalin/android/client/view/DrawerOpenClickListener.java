/*
 * Click listener that animates the explorer activity's task status drawer open on every click of
 * the view it is attached to.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class DrawerOpenClickListener implements View.OnClickListener {
    final SFLBaseExplorerActivity activity;

    DrawerOpenClickListener(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ((SFLBaseExplorerActivity) this.activity).taskStatusDrawer.animateOpen();
    }
}

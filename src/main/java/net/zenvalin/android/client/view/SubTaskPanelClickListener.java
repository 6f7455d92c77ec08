/*
 * Tapping the sub-task panel's path label closes the panel if it is currently showing.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class SubTaskPanelClickListener implements View.OnClickListener {
    final SubTaskPanel owner;

    SubTaskPanelClickListener(SubTaskPanel panel) {
        owner = panel;
    }

    @Override
    public void onClick(View view) {
        if (owner.isShowing()) {
            owner.dismiss();
        }
    }
}

/*
 * Click handler for the path selector that starts the log-on flow with the select-path message,
 * also passing the activity's fetchListener while the paste menu is showing. When there is no
 * paste menu and a task is busy, a click does nothing.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.clnt.R;

class PathSelectClickListener implements View.OnClickListener
{
    final SFLBaseContentListActivity activity;

    PathSelectClickListener(SFLBaseContentListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        if ((!activity.isPasteMenuVisible()) && (!activity.isTaskBusy())) {
            activity.startLogOn(R.string.select_path_msg, false, false, null);
        } else if (activity.isPasteMenuVisible()) {
            activity.startLogOn(R.string.select_path_msg, false, false, activity.fetchListener);
        }
    }
}

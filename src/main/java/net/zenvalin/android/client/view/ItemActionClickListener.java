/*
 * Starts the activity's background task for an edit-device dialog when its action button is
 * clicked. setItem supplies the title and the dialog, and until a dialog is set, clicks do
 * nothing. The dialog's name and description are read at click time.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.EditDeviceInfoDialog;

class ItemActionClickListener implements View.OnClickListener
{
    final SFLUserDevListActivity activity;
    String title = "";
    EditDeviceInfoDialog item = null;

    ItemActionClickListener(SFLUserDevListActivity act)
    {
        activity = act;
    }

    void setItem(String t, EditDeviceInfoDialog e)
    {
        title = TextUtil.nonNullOrDefault(t, "", true);
        item = e;
    }

    @Override
    public void onClick(View v)
    {
        if (null != item)
        {
            activity.runBackgroundTask(title, item.getName(), item.getDesc(), item);
        }
    }
}

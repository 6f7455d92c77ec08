/*
 * Shows a yes/no confirmation before temporary data is removed; the removal itself is not done
 * here.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import net.zenvalin.android.clnt.R;

class RemoveTmpDataClickListener implements View.OnClickListener
{
    final SFLSettingActivity activity;

    RemoveTmpDataClickListener(SFLSettingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        Resources resources = activity.getResources();
        // The alert is passed the code 6 and two button labels, and the activity acts on whichever
        // button is pressed.
        activity.showAlertWithButtons(resources.getString(R.string.confirm), resources.getString(R.string.removetmpdata_confirm_msg), 6, true, resources.getString(R.string.yes), resources.getString(R.string.no));
    }
}

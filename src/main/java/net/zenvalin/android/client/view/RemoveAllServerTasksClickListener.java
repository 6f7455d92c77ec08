package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import net.zenvalin.android.clnt.R;

/**
 * Remove-all-server-tasks button: only asks yes or no; yes comes back as step 5.
 */
class RemoveAllServerTasksClickListener implements View.OnClickListener {
    final SFLSettingActivity activity;

    RemoveAllServerTasksClickListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Resources res = activity.getResources();
        activity.showAlertWithButtons(res.getString(R.string.confirm)
            , res.getString(R.string.removealltask_msg)
            , 5
            , true
            , res.getString(R.string.yes)
            , res.getString(R.string.no));
    }
}

package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.CheckedTextView;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;

/**
 * Remote-use-of-mobile-network check; the server keeps it too, so the change is saved and sent.
 */
class ToggleSettingListener implements View.OnClickListener {
    final SFLSettingActivity activity;

    ToggleSettingListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CheckedTextView check = (CheckedTextView) v;
        check.toggle();
        AppPrefs.getInstance().setRemoteUseMobileNetwork(check.isChecked());
        // The server keeps this setting too: ConfChangeNotifyThread saves it and sends it.
        Thread thread = new ConfChangeNotifyThread(activity, false);
        activity.setRequestMessage(activity.getResources().getString(R.string.processing));
        activity.beginBusy();
        thread.setDaemon(true);
        thread.start();
    }
}

package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.CheckedTextView;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;

/**
 * Don't-use-the-file-server-for-sharing check: the setting holds the opposite of the check. The
 * server keeps it too, so the change is saved and sent.
 */
class InvertToggleSettingListener implements View.OnClickListener {
    final SFLSettingActivity activity;

    InvertToggleSettingListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CheckedTextView check = (CheckedTextView) v;
        check.toggle();
        AppPrefs.getInstance().setFileServerForShare(!check.isChecked());
        // The server keeps this setting too: ConfChangeNotifyThread saves it and sends it.
        Thread thread = new ConfChangeNotifyThread(activity, false);
        activity.setRequestMessage(activity.getResources().getString(R.string.processing));
        activity.beginBusy();
        thread.setDaemon(true);
        thread.start();
    }
}

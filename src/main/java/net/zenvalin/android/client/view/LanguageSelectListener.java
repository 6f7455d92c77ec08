package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.common.LanguageOption;

/**
 * Applies a language picked in the language dialog: stores and saves it, closes the dialog and
 * recreates the screen, whose onCreate puts the stored locale in force.
 */
class LanguageSelectListener implements DialogInterface.OnClickListener {
    final SFLSettingActivity activity;
    private final ArrayAdapter<LanguageOption> adapter;

    LanguageSelectListener(SFLSettingActivity activity, ArrayAdapter<LanguageOption> adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LanguageOption item = adapter.getItem(which);
        dialog.dismiss();
        // The entry already in use changes nothing.
        if (item != null && which != AppPrefs.getInstance().getLocaleIndex()) {
            AppPrefs.getInstance().setLocale(item.locale);
            AppPrefs.getInstance().savePersonalInfo();
            activity.recreate();
        }
    }
}

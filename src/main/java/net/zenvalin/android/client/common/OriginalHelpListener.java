/*
 * Default listener for the dialog's original-quality radio: whenever the radio becomes checked it
 * shows an alert explaining that option, while unchecking does nothing.
 */
package net.zenvalin.android.client.common;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import net.zenvalin.android.clnt.R;

class OriginalHelpListener implements CompoundButton.OnCheckedChangeListener
{
    final MediaQualitySelectDialog dialog;

    AlertDialog.Builder builder;
    OriginalHelpListener(MediaQualitySelectDialog dialog2)
    {
        dialog = dialog2;
        builder = null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked == true)
        {
            // The builder is made on the first check and reused, so each later check shows a new
            // alert from it.
            if (builder == null)
            {
                builder = new AlertDialog.Builder(dialog.getContext())
                        .setTitle(R.string.notify)
                        .setMessage(R.string.mediaquality_original_help_msg)
                        .setPositiveButton(R.string.ok, null);
            }
            if (builder != null)
            {
                builder.show();
            }
        }
    }
}

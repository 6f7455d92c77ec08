/*
 * Checkbox listener that shows a warning dialog each time the box becomes checked; unchecking does
 * nothing.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import net.zenvalin.android.clnt.R;

class SendFileWarningListener implements CompoundButton.OnCheckedChangeListener
{
    final SFLSendFileActivity activity;
    AlertDialog.Builder dialogBuilder;

    SendFileWarningListener(SFLSendFileActivity parent)
    {
        activity = parent;
        dialogBuilder = null;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        if(isChecked)
        {
            do
            {
                // The builder is created on the first check and then reused, so each later check
                // shows a new dialog with the same title, message and OK button.
                if(dialogBuilder==null)
                {
                    dialogBuilder = new AlertDialog.Builder(activity).
                            setTitle(R.string.notify).
                            setMessage(R.string.perm_mobile_warning_msg).
                            setPositiveButton(R.string.ok, null);
                }

                if(dialogBuilder!=null)
                    dialogBuilder.show();

            }
            while(false);
        }
    }
}

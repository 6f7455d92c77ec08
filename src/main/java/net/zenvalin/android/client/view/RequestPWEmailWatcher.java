/*
 * Text watcher that enables the password-request button only while the email field is non-empty.
 * afterTextChanged rereads the field rather than using the changed text, and the other two
 * callbacks do nothing.
 */
package net.zenvalin.android.client.view;

import android.text.Editable;
import android.text.TextWatcher;

class RequestPWEmailWatcher implements TextWatcher
{
    final SFLRequestPWActivity activity;

    RequestPWEmailWatcher(SFLRequestPWActivity parent)
    {
        activity = parent;
    }

    @Override public void afterTextChanged(Editable s)
    {
        do
        {
            // Until both views are set, edits leave the button as it is.
            if(activity.emailEdit==null)
                break;
            if(activity.reqPwButton==null)
                break;

            String emailtxt = activity.emailEdit.getText().toString();

            if(emailtxt.isEmpty())
            {
                activity.reqPwButton.setEnabled(false);
                break;
            }

            activity.reqPwButton.setEnabled(true);
        }
        while(false);
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}

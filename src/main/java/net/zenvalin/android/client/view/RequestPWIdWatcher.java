/*
 * Text watcher that enables the login-id button only while the id field is non-empty.
 * afterTextChanged rereads the field rather than using the changed text, and the other two
 * callbacks do nothing.
 */
package net.zenvalin.android.client.view;

import android.text.Editable;
import android.text.TextWatcher;

class RequestPWIdWatcher implements TextWatcher
{
    final SFLRequestPWActivity activity;

    RequestPWIdWatcher(SFLRequestPWActivity parent)
    {
        activity = parent;
    }

    @Override public void afterTextChanged(Editable s)
    {
        do
        {
            // Until both views are set, edits leave the button as it is.
            if(activity.idEdit==null)
                break;
            if(activity.loginIdButton==null)
                break;

            String idtxt = activity.idEdit.getText().toString();

            if(idtxt.isEmpty())
            {
                activity.loginIdButton.setEnabled(false);
                break;
            }

            activity.loginIdButton.setEnabled(true);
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

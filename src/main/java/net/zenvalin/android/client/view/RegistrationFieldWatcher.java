/*
 * Text watcher shared by the registration fields that enables the register button only while the
 * id, password, confirmation, email and name fields are all non-empty. Only afterTextChanged acts,
 * and it rereads all five fields each time, so the changed Editable itself is ignored.
 */
package net.zenvalin.android.client.view;

import android.text.Editable;
import android.text.TextWatcher;

class RegistrationFieldWatcher implements TextWatcher
{
    final SFLRegistrationActivity activity;

    RegistrationFieldWatcher(SFLRegistrationActivity parent)
    {
        activity = parent;
    }

    @Override public void afterTextChanged(Editable s)
    {
        do
        {
            // If any field or the button has not been set yet, the watcher returns and leaves the
            // button's state unchanged.
            if(activity.idEdit==null)
                break;
            if(activity.pwEdit==null)
                break;
            if(activity.pwConfirmEdit==null)
                break;
            if(activity.emailEdit==null)
                break;
            if(activity.nameEdit==null)
                break;
            if(activity.registerButton==null)
                break;

            String idtxt = activity.idEdit.getText().toString();
            String pwtxt = activity.pwEdit.getText().toString();
            String pwconfirmtxt = activity.pwConfirmEdit.getText().toString();
            String emailtxt = activity.emailEdit.getText().toString();
            String nicktxt = activity.nameEdit.getText().toString();

            // Only emptiness is checked here; this test does not compare the password with its
            // confirmation.
            if(idtxt.isEmpty() || pwtxt.isEmpty() || pwconfirmtxt.isEmpty() || emailtxt.isEmpty() || nicktxt.isEmpty())
            {
                activity.registerButton.setEnabled(false);
                break;
            }

            activity.registerButton.setEnabled(true);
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

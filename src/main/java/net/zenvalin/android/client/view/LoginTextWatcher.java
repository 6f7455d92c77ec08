/*
 * Text watcher for the login fields that enables the login button only when both the id and
 * password fields are non-empty, then posts the activity's delayedTask to the handler.
 */
package net.zenvalin.android.client.view;

import android.text.Editable;
import android.text.TextWatcher;

class LoginTextWatcher
    implements android.text.TextWatcher
{

    final SFLLoginActivity activity;

    LoginTextWatcher(SFLLoginActivity loginactivity)
    {
        activity = loginactivity;
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // All three views must be set; if any is null, the button state and delayedTask are left
        // untouched.
        if(activity.idEdit != null && activity.pwEdit != null && activity.loginButton != null)
        {
            if(activity.idEdit.getText().toString().isEmpty() || activity.pwEdit.getText().toString().isEmpty())
                activity.loginButton.setEnabled(false);
            else
                activity.loginButton.setEnabled(true);
            activity.handler.post(activity.delayedTask);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    @Override
    public void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }
}

/*
 * Click listener that starts a login attempt on the owning login activity, whichever view was
 * clicked.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class LoginClickListener
    implements android.view.View.OnClickListener
{

    final SFLLoginActivity activity;

    LoginClickListener(SFLLoginActivity loginactivity)
    {
        activity = loginactivity;
    }

    @Override
    public void onClick(View view)
    {
        activity.attemptLogin();
    }
}

/*
 * Click listener that opens the registration screen from the login activity, with
 * FLAG_ACTIVITY_SINGLE_TOP, so an instance already at the top of the stack is reused.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.View;

class RegistrationClickListener
    implements android.view.View.OnClickListener
{

    final SFLLoginActivity activity;

    RegistrationClickListener(SFLLoginActivity loginactivity)
    {
        activity = loginactivity;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(activity, SFLRegistrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}

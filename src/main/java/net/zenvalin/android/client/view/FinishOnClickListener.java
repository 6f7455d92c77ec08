/*
 * Dialog click listener that finishes the owning lock activity whichever button was pressed, since
 * the button index is ignored.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class FinishOnClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final SFLLockActivity activity;

    FinishOnClickListener(SFLLockActivity lockactivity)
    {
        activity = lockactivity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.finish();
    }
}

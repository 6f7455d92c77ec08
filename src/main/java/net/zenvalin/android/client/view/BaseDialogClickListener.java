/*
 * Dialog click listener that calls the activity's onFetchStart and then onFetchEnd, both with its
 * alertMode, and afterwards clears alertShowing, whichever button was pressed.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class BaseDialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final SFLBaseActivity activity;

    BaseDialogClickListener(SFLBaseActivity basedialog)
    {
        activity = basedialog;
    }

    @Override
    public void onClick(DialogInterface dialogintreface, int i)
    {
        activity.onFetchStart(((SFLBaseActivity) (activity)).alertMode);
        activity.onFetchEnd(((SFLBaseActivity) (activity)).alertMode);
        ((SFLBaseActivity) (activity)).alertShowing = false;
    }
}

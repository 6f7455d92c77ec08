/*
 * Backspace handler for the passcode lock screen: it zeroes the last entered character and lowers
 * enteredCount, then its finally block always refreshes the passcode display.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.Button;

class LockDeleteListener implements android.view.View.OnClickListener
{
    final SFLLockActivity activity;

    LockDeleteListener(SFLLockActivity lockactivity)
    {
        activity = lockactivity;
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            int i = 0;
            if(activity.enteredCount > 0)
            {
                // Clamping keeps the predecrement index in range; e.g. a count of 6 with a
                // length-4 passcode becomes 4, so slot 3 is cleared.
                if(activity.enteredCount > activity.passcode.length)
                    activity.enteredCount = activity.passcode.length;
                activity.passcode[--activity.enteredCount] = 0;
            }
            Button abutton[] = activity.keyButtons;
            for(; i < abutton.length; i++)
            {
                // When the clicked view is also a key button, its digit ('0' plus the key index)
                // is appended after the deletion.
                if(view == abutton[i])
                {
                    if(activity.enteredCount < 0)
                        activity.enteredCount = 0;
                    if(activity.enteredCount < activity.passcode.length)
                    {
                        activity.passcode[activity.enteredCount++] = (char)(i + 48);
                        int k = activity.passcode.length;
                    }
                    return;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            activity.updatePasscodeView();
        }
    }
}

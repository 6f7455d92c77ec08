package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.LockTimeOption;

/**
 * Applies a lock time chosen from the lock-time dialog.
 */
class DeviceSelectListener
    implements android.content.DialogInterface.OnClickListener
{

    final SFLLockActivity activity;
    private final ArrayAdapter adapter;

    DeviceSelectListener(SFLLockActivity lockactivity, ArrayAdapter arrayadapter)
    {
        activity = lockactivity;
        adapter = arrayadapter;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        try
        {
            LockTimeOption item = (LockTimeOption)adapter.getItem(i);
            // A null item leaves everything unchanged. Errors are swallowed, so the activity then
            // stays open.
            if(item != null)
            {
                int s = item.seconds;
                // The lock time is persisted before finishing so the choice survives the restart.
                AppPrefs.getInstance().setLockCheckSeconds(s);
                AppPrefs.getInstance().savePersonalInfo();
                activity.finish();
            }
        }
        catch(Exception exception) { }
    }
}

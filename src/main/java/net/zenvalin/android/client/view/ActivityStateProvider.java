/*
 * Lets code that takes a StopCheck stop once the activity's transfer listener reports
 * isCancelled3(); it keeps no state beyond the activity.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.StopCheck;

class ActivityStateProvider implements StopCheck
{
    final SFLPTPFSSearchResultActivity activity;

    ActivityStateProvider(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public boolean isStopped()
    {
        return activity.transferListener.isCancelled3();
    }
}

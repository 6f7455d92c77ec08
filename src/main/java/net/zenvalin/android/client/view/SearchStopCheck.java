/*
 * Reports a search as cancelled once its activity is finishing or marked destroyed.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

/**
 * used to cancel search action.
 * 
 */
class SearchStopCheck implements CancelCallback
{
    final SFLPTPFSSearchResultActivity activity;

    SearchStopCheck(SFLPTPFSSearchResultActivity act)
    {
        this.activity = act;
    }

    @Override
    public boolean isCancelled3()
    {
        if (activity.isFinishing() || activity.destroyed)
        {
            return true;
        }
        return false;
    }

    @Override
    public void clearCancel()
    {
    }

}

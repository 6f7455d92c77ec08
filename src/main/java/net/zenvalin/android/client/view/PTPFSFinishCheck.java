package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

/**
 * Stops the remote list's commands once the activity is finishing or destroyed.
 */
class PTPFSFinishCheck implements CancelCallback
{
    final SFLPTPFSFileListActivity activity;

    PTPFSFinishCheck(SFLPTPFSFileListActivity act)
    {
        this.activity = act;
    }

    @Override
    public boolean isCancelled3()
    {
        // The state is read from the activity, so clearCancel has nothing to reset.
        return activity.isFinishing() || activity.destroyed;
    }

    @Override
    public void clearCancel()
    {
    }
}

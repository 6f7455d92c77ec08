/*
 * Exposes the share activity's needsReload flag to commands through the CancelCallback interface.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

class ShareCancelCallback implements CancelCallback
{
    final SFLShareActivity activity;

    ShareCancelCallback(SFLShareActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Does nothing, so needsReload is never cleared through this callback.
     */
    @Override
    public void clearCancel()
    {
    }

    @Override
    public boolean isCancelled3()
    {
        return activity.needsReload;
    }
}

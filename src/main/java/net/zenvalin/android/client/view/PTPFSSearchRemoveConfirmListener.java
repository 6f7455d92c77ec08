/*
 * OK-button listener from the remove-directory confirmation that passes the chosen path to
 * syncFile() on the activity, reached through its owning PTPFSSearchRemoveDirAction.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class PTPFSSearchRemoveConfirmListener implements DialogInterface.OnClickListener
{
    final PTPFSSearchRemoveDirAction owner;
    private final String path;

    PTPFSSearchRemoveConfirmListener(PTPFSSearchRemoveDirAction owner, String path)
    {
        this.owner = owner;
        this.path = path;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        owner.activity.syncFile(path);
    }
}

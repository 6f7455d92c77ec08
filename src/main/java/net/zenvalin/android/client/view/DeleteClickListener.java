/*
 * Reacts to the OK button of the delete confirmation by passing the activity's current item to its
 * onItemClick; the dialog and button index are ignored.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class DeleteClickListener implements DialogInterface.OnClickListener
{
    final PTPFSSearchDeleteAction owner;

    DeleteClickListener(PTPFSSearchDeleteAction owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        owner.activity.onItemClick(owner.activity.currentItem);
    }

}

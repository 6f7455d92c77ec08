package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class DeleteClickListener implements DialogInterface.OnClickListener
{
    final DeleteAction2 owner;

    DeleteClickListener(DeleteAction2 owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // currentItem is read when OK is clicked, not when the dialog was built.
        owner.activity.onItemClick(owner.activity.currentItem);
    }

}

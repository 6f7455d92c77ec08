/*
 * Dialog listener that hands the item list fixed at construction to the activity's filterHidden()
 * when clicked. It does not check which button was pressed, so the same call happens for whichever
 * button it is attached to.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import java.util.List;

class DeleteListListener implements DialogInterface.OnClickListener
{
    final SFLPTPFSSearchResultActivity activity;

    private final List items;

    DeleteListListener(SFLPTPFSSearchResultActivity activity, List items)
    {
        this.activity = activity;
        this.items = items;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.filterHidden(items);
    }
}

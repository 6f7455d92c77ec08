/*
 * Menu callback for deleting a search result. It closes the context menu and asks for
 * confirmation, naming the current item. Only the OK button acts, through DeleteClickListener,
 * which holds this action to reach the activity.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

class PTPFSSearchDeleteAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    PTPFSSearchDeleteAction(SFLPTPFSSearchResultActivity act)
    {
        this.activity = act;
    }

    @Override
    public boolean onSelected(MenuDialogItem item2)
    {
        this.activity.dismissContextMenu();

        Resources res = activity.getResources();
        String message = res.getString(R.string.deletefile_confirm_msg_f, activity.currentItem.getName());
        // Cancel has no listener and the dialog is cancelable, so both Cancel and Back just close
        // it without touching the item.
        new AlertDialog.Builder(activity).setTitle(R.string.confirm).setMessage(message)
                .setPositiveButton(R.string.ok, new DeleteClickListener(this)).setCancelable(true).setNegativeButton(R.string.cancel, null)
                .show();
        // Returns true whether or not the user later confirms, because the confirmation is
        // asynchronous.
        return true;
    }

}

/*
 * Handles choices in an item dialog, keyed on the index of the chosen entry. Indices 1 to 3 open
 * image, audio or video lists for the stored path, 4 starts a log-on for the stored item id, and 5
 * opens the player. setOptions must be called first to store the values each choice uses.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.IntentCallback;

class ItemDialogClickListener implements DialogInterface.OnClickListener
{
    final SFLUserDevListActivity activity;
    int itemId = 0;
    boolean hideChildren = false;
    boolean skipFirstChild = false;
    String path = null;
    SendType info = null;
    IntentCallback fileInfo = null;

    ItemDialogClickListener(SFLUserDevListActivity act)
    {
        activity = act;
    }

    void setOptions(int itemId, boolean hideChildren, boolean skipFirstChild, String path, SendType info,
                           IntentCallback intent)
    {
        this.itemId = itemId;
        this.hideChildren = hideChildren;
        this.skipFirstChild = skipFirstChild;
        this.path = path;
        this.info = info;
        this.fileInfo = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Any index outside 1 to 5, including 0, leaves the dialog open and takes no action.
        if (which == 1)
        {
            activity.openImageList(path, info);
            dialog.dismiss();
        }
        else if (which == 2)
        {
            activity.openAudioList(path, info);
            dialog.dismiss();
        }
        else if (which == 3)
        {
            activity.openVideoList(path, info);
            dialog.dismiss();
        }
        else if (which == 4)
        {
            // An item id of 0 skips the log-on, but the dialog still closes.
            if (0 != itemId)
            {
                activity.startLogOnWithMessageId(itemId, hideChildren, skipFirstChild, false,
                    true, fileInfo);
            }
            dialog.dismiss();
        }
        else if (which == 5)
        {
            activity.onPlayerBtnClick(null);
            dialog.dismiss();
        }
    }
}

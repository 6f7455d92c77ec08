/*
 * Click handler for one share list item: bind stores the item's name, path and edit dialog, and
 * onClick starts a transfer with the dialog's read, write and mobile checkbox states.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.ShareEditDialog;

class ShareItemClickListener implements View.OnClickListener
{
    final SFLShareActivity activity;
    String itemName;
    String itemPath;
    ShareEditDialog item;

    ShareItemClickListener(SFLShareActivity activity)
    {
        this.activity = activity;
        itemName = "";
        itemPath = "";
        item = null;
    }

    void bind(String name, String path, ShareEditDialog dialog)
    {
        // A null name or path is stored as an empty string, while the dialog is stored as given,
        // even when null.
        itemName = TextUtil.nonNullOrDefault(name, "", true);
        itemPath = TextUtil.nonNullOrDefault(path, "", true);
        item = dialog;
    }

    @Override
    public void onClick(View view)
    {
        // Clicks are ignored until bind has supplied a non-null dialog.
        if (item != null)
        {
            ShareEditDialog dialog = item;
            activity.startTransferWithOptions(itemName, itemPath, dialog.isReadChecked(), dialog.isWriteChecked(), dialog.isMobileChecked(), dialog);
        }

    }
}

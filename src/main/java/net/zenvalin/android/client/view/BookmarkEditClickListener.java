/*
 * Saves the text typed into an input dialog as the note of a stored bookmark when the dialog's
 * button is clicked. setBookmark must be called first to supply the bookmark index and the dialog,
 * and until then clicks are ignored. The record is loaded by index, its note is replaced, and it
 * is saved back through the shared StorageLocations instance.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CommonInputDialog;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.store.FileInfo;

class BookmarkEditClickListener implements View.OnClickListener
{
    final SFLUserDevListActivity activity;
    int bookmarkIndex = 0;
    CommonInputDialog dialog = null;

    BookmarkEditClickListener(SFLUserDevListActivity act)
    {
        activity = act;
    }

    void setBookmark(int idx, CommonInputDialog obj)
    {
        bookmarkIndex = idx;
        dialog = obj;
    }

    @Override
    public void onClick(View v)
    {
        if (null == dialog)
        {
            return;
        }

        // The dialog is dismissed before the load and save, so it closes even when either step
        // fails and an alert is shown instead.
        dialog.dismiss();
        Resources res = activity.getResources();
        // The fresh record from newRecord is filled in place by load. A failed load and a failed
        // save show the same failure alert.
        FileInfo bookmark = StorageLocations.getInstance().newRecord();
        if (ResultCode.MRET_SUCCESS !=
            StorageLocations.getInstance().load(bookmarkIndex, bookmark))
        {
            activity.showAlert(res.getString(R.string.fail),
                res.getString(R.string.modifybookmark_fail_msg), 0, true);
        }
        else
        {
            bookmark.setNote(dialog.getInput());
            if (ResultCode.MRET_SUCCESS !=
                StorageLocations.getInstance().save(bookmark))
            {
                activity.showAlert(res.getString(R.string.fail),
                    res.getString(R.string.modifybookmark_fail_msg), 0, true);
            }
        }
    }
}

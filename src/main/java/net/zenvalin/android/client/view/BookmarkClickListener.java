/*
 * Click handler for the confirm button of a bookmark input dialog. setBookmark must be called
 * first to supply the bookmark name, type and dialog. onClick then closes the dialog and passes
 * the name, the type and the text typed into the dialog to the activity's addFileRecord. On
 * success it refreshes the visible grid or list adapter; otherwise it shows a failure alert that
 * names the bookmark.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CommonInputDialog;

class BookmarkClickListener implements View.OnClickListener {
    final SFLBaseExplorerActivity activity;
    
    String bookmarkName;
    short bookmarkType;
    CommonInputDialog dialog;
    
    /**
     * Starts with an empty name, type 0 and no dialog, so a click before setBookmark does nothing.
     */
    BookmarkClickListener(SFLBaseExplorerActivity parent) {
        this.activity = parent;
        this.bookmarkName = "";
        this.bookmarkType = 0;
        this.dialog = null;
    }
    
    void setBookmark(String bookmarkName, short type, CommonInputDialog dialog) {
        // The name is normalized with an empty-string default before it is stored and later used
        // by addFileRecord and by the failure message.
        this.bookmarkName = TextUtil.nonNullOrDefault(bookmarkName, "", true);
        this.bookmarkType = type;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        if (null != dialog) {
            // The dialog is dismissed before the record is written, so it closes whether or not
            // adding the bookmark succeeds.
            dialog.dismiss();
            
            Resources appResource = activity.getResources();
            if (ResultCode.MRET_SUCCESS == activity.addFileRecord(bookmarkName, bookmarkType, dialog.getInput())) {
                // Same refresh as AdapterRefresher: viewMode picks grid or list, and only a
                // BaseAdapter is notified.
                if (ViewMode.MODE_GRID == activity.viewMode) {
                    if (null != activity.gridView) {
                        ListAdapter adapter = activity.gridView.getAdapter();
                        if (null != adapter) {
                            if (adapter instanceof BaseAdapter) {
                                ((BaseAdapter)adapter).notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    if (null != activity.listView) {
                        ListAdapter adapter = activity.listView.getAdapter();
                        if (null != adapter) {
                            if (adapter instanceof BaseAdapter) {
                                ((BaseAdapter)adapter).notifyDataSetChanged();
                            }
                        }
                    }
                }
            } else {
                activity.showAlert(appResource.getString(R.string.fail),
                        appResource.getString(R.string.addbookmark_fail_msg_f, bookmarkName),
                        0x03e9,
                        true);
            }
        }
    }
}

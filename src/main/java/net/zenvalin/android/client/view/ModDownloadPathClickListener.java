/*
 * Click handler for the confirm button of a path input dialog that changes the download path.
 * setModPath supplies the current path name and the dialog. onClick closes the dialog and asks the
 * activity to createDirectoryEntry from that name and the path entered in the dialog. On success
 * it refreshes the visible grid or list adapter; on either outcome it shows an alert that names
 * the path.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.PathInputDialog;

class ModDownloadPathClickListener implements View.OnClickListener {
    final SFLBaseExplorerActivity activity;
    
    String pathName;
    PathInputDialog dialog;
  
  ModDownloadPathClickListener(SFLBaseExplorerActivity parent) {
      this.activity = parent;
      
      // Empty path and no dialog until setModPath runs, so an early click is ignored.
      this.pathName = "";
      this.dialog = null;
  }
  
  void setModPath(String pathName, PathInputDialog dialog) {
      this.pathName = TextUtil.nonNullOrDefault(pathName, "", true);
      this.dialog = dialog;
  }
  
    @Override
    public void onClick(View v) {
        if (null != dialog) {
            // Dismissed first, so the dialog closes regardless of the result.
            dialog.dismiss();
            
            Resources appResource = activity.getResources();
            // Unlike the bookmark handler, both outcomes show an alert, and both use code 0x03ea;
            // only the title and message differ.
            if (ResultCode.MRET_SUCCESS == activity.createDirectoryEntry(pathName, dialog.getPath())) {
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
                
                // The success alert comes after the adapter refresh, and its message formats
                // pathName, the name given to setModPath, not the newly entered path.
                activity.showAlert(appResource.getString(R.string.success),
                        appResource.getString(R.string.moddownloadpath_success_msg_f, pathName),
                        0x03ea,
                        true);
            } else {
                activity.showAlert(appResource.getString(R.string.fail),
                        appResource.getString(R.string.moddownloadpath_fail_msg_f, pathName),
                        0x03ea,
                        true);
            }
        }
    }
}

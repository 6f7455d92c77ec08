/*
 * Menu callback that shares the current item through FileUtils.shareFile, using the entry's name
 * as the file path.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

class ShareFileHandler implements MenuItemCallback {
  
  final SFLLocalContentListActivity activity;
  
  ShareFileHandler(SFLLocalContentListActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public boolean onSelected(MenuDialogItem item) {
    activity.dismissContextMenu();
    FileEntryResponse fitem = activity.currentItem;
    if (null != fitem) {
      // Directories are refused by returning false. A null currentItem returns true with nothing
      // shared.
      if (FileType.TYPE_DIR == fitem.getState()) {
        return false;
      } else
        FileUtils.shareFile(new File(fitem.getName()), activity, fitem.getName());
    }
    return true;
  }
}

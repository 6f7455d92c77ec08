/*
 * Menu callback that queues a compress task for the item last long-pressed in the local file list,
 * then prompts the user to pick a destination path. The task gets a one-entry list holding the
 * activity's currentItem, so currentItem must be set before this runs. Once the task is set up,
 * the paste menu is refreshed and the path prompt starts.
 */
package net.zenvalin.android.client.view;

import java.util.LinkedList;
import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.response.FileEntryResponse;

class CompressFileHandler implements MenuItemCallback {
  
  final SFLLocalContentListActivity activity;
  
  CompressFileHandler(SFLLocalContentListActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public boolean onSelected(MenuDialogItem item) {
    activity.dismissContextMenu();
    List<FileEntryResponse> list = new LinkedList<FileEntryResponse>();
    list.add(activity.currentItem);
    // The device label falls back to the device name when the display name is empty. The
    // hidden-file flag passed is the inverse of the show-hidden preference.
    TaskHolder.getInstance().newTask().configure(FileSystemType.LOCALFS, TextUtil.defaultIfEmpty(activity.devInfo.getDispName(), activity.devInfo.getDevName()),
        activity.devInfo.getDevId(), "", activity.userId, list, false,
        !AppPrefs.getInstance().isShowHiddenFile(), AppPrefs.isDebugMode()).compress("");
    activity.updatePasteMenu();
    activity.startLogOn(R.string.select_compress_path_msg, false, false, null);
    return true;
  }
}

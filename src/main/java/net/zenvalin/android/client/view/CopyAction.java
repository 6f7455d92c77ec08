/*
 * Starts a copy from the item menu. The selected item goes into a one-element list, and a new
 * TaskHolder task is configured with it for the local file system and marked as copy. The item
 * menu then closes, the paste menu is updated, and the user is asked to pick a paste location.
 * Nothing happens when the activity has no current query, and the method still returns true.
 */
package net.zenvalin.android.client.view;

import java.util.LinkedList;
import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.clnt.R;

class CopyAction implements MenuItemCallback {
    final SFLLocalFSFileListActivity activity;

    CopyAction(SFLLocalFSFileListActivity sFLFileListActivity) {
        activity = sFLFileListActivity;
    }

    @Override
    public boolean onSelected(MenuDialogItem menuItem2) {
        FileQuery query = activity.getCurrentQuery();
        if(query != null) {
            List items = new LinkedList();
            items.add(activity.selectedItem);
            // The source host is the display name, with the device name given to defaultIfEmpty as
            // the fallback. The source user is the device's getUpId value.
            String srcHost = TextUtil.defaultIfEmpty(activity.devInfo.getDispName(), activity.devInfo.getDevName());
            String srcUser = activity.devInfo.getUpId();
            // copyMode and transferMode are both false and go to startLogOn as its second and
            // third arguments.
            boolean copyMode = false;
            boolean transferMode = false;
            boolean sslBlockMode = !AppPrefs.getInstance().isShowHiddenFile();
            boolean isDeviceSSLBlock = AppPrefs.isDebugMode();

            TaskHolder.getInstance().newTask()
                    .configure(FileSystemType.LOCALFS, srcHost, srcUser, query.getPath(), activity.userId, items, transferMode, sslBlockMode, isDeviceSSLBlock)
                    .copy();

            activity.dismissItemMenu();
            activity.updatePasteMenu();
            activity.startLogOn(R.string.select_paste_path_msg, copyMode, transferMode, null);
        }
        return true;
    }
}

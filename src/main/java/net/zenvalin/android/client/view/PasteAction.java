/*
 * Puts the selected item on a new TaskHolder task marked with clip. It then closes the menu,
 * updates the paste menu and asks the user to pick a paste location. It matches CopyAction except
 * that it calls clip in place of copy and closes the item menu even when there is no current
 * query.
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

class PasteAction implements MenuItemCallback {
    final SFLLocalFSFileListActivity activity;

    PasteAction(SFLLocalFSFileListActivity sFLFileListActivity) {
        activity = sFLFileListActivity;
    }

    @Override
    public boolean onSelected(MenuDialogItem item) {
        FileQuery query = activity.getCurrentQuery();
        if(query == null) {
            activity.dismissItemMenu();
        } else {
            List items = new LinkedList();
            items.add(activity.selectedItem);
            String srcHost = TextUtil.defaultIfEmpty(activity.devInfo.getDispName(), activity.devInfo.getDevName());
            // The source host is the display name, with the device name given to defaultIfEmpty as
            // the fallback. The source user is the device's getUpId value.
            String srcUser = activity.devInfo.getUpId();
            boolean copyMode = false;
            boolean transferMode = false;
            boolean sslBlockMode = !AppPrefs.getInstance().isShowHiddenFile();
            boolean isDeviceSSLBlock = AppPrefs.isDebugMode();

            TaskHolder.getInstance().newTask()
                    .configure(FileSystemType.LOCALFS, srcHost, srcUser, query.getPath(), activity.userId, items, transferMode, sslBlockMode, isDeviceSSLBlock)
                    .clip();

            activity.dismissItemMenu();
            activity.updatePasteMenu();
            // Both startLogOn flags are false here, the same as in CopyAction.
            activity.startLogOn(R.string.select_paste_path_msg, copyMode, transferMode, null);
        }
        return true;
    }
}

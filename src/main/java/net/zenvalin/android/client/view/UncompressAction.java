/*
 * Starts an uncompress flow from the item menu. The selected item alone is put on a new TaskHolder
 * task, configured for the local file system and marked with uncompress. The paste menu is then
 * updated and the user is asked for an extract location.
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

class UncompressAction implements MenuItemCallback {
    final SFLLocalFSFileListActivity activity;

    UncompressAction(SFLLocalFSFileListActivity sFLFileListActivity) {
        activity = sFLFileListActivity;
    }

    @Override
    public boolean onSelected(MenuDialogItem menuItem2) {
        activity.dismissItemMenu();
        FileQuery query = activity.getCurrentQuery();
        if(query != null) {
            List items = new LinkedList();
            items.add(activity.selectedItem);

            String srcHost = TextUtil.defaultIfEmpty(activity.devInfo.getDispName(), activity.devInfo.getDevName());
            String srcUser = activity.devInfo.getDevId();
            boolean transferMode = false;
            boolean sslBlockMode = !AppPrefs.getInstance().isShowHiddenFile();
            boolean isDeviceSSLBlock = AppPrefs.isDebugMode();

            TaskHolder.getInstance().newTask()
                    .configure(FileSystemType.LOCALFS, srcHost, srcUser, query.getPath(), activity.userId, items, transferMode, sslBlockMode, isDeviceSSLBlock)
                    .uncompress();

            activity.updatePasteMenu();
            // Unlike the compress, copy and paste actions, this passes true as the second
            // startLogOn argument.
            activity.startLogOn(R.string.select_uncompress_path_msg, true, false, null);
            // This is the only path that returns false. With no current query the menu closes and
            // true is returned.
            return false;
        }
        return true;
    }
}

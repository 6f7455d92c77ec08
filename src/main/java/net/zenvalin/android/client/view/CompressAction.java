/*
 * Starts a compress flow from the item menu of the local file list. The selected item is put in a
 * one-element list, and a new TaskHolder task is configured with it for the local file system and
 * marked for compress with an empty string. The activity then refreshes its paste menu and asks
 * the user to pick a compress destination. Without a current query only the item menu closes, and
 * the method still returns true.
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

class CompressAction implements MenuItemCallback {
    final SFLLocalFSFileListActivity activity;

    CompressAction(SFLLocalFSFileListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuDialogItem item) {
        activity.dismissItemMenu();
        FileQuery query = activity.getCurrentQuery();
        if(query != null) {
            List items = new LinkedList();
            // Only the single selected item goes on the task.
            items.add(activity.selectedItem);

            String srcHost = TextUtil.defaultIfEmpty(activity.devInfo.getDispName(), activity.devInfo.getDevName());
            String srcUser = activity.devInfo.getDevId();
            boolean transferMode = false;
            boolean sslBlockMode = !AppPrefs.getInstance().isShowHiddenFile();
            boolean isDeviceSSLBlock = AppPrefs.isDebugMode();
            TaskHolder.getInstance().newTask()
                    .configure(FileSystemType.LOCALFS, srcHost, srcUser, query.getPath(), activity.userId, items, transferMode, sslBlockMode, isDeviceSSLBlock)
                    .compress("");

            activity.updatePasteMenu();
            activity.startLogOn(R.string.select_compress_path_msg, false, false, null);
        }
        return true;
    }
}

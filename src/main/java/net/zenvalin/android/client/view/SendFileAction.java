package net.zenvalin.android.client.view;

import android.content.Intent;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileQuery;

/**
 * Opens the send-file screen for the selected item, with the same member-only check as sharing
 * (ShareMenuAction); its result comes back with request code 2, apart from the share screen's 1.
 */
class SendFileAction extends ShareMenuAction {

    SendFileAction(SFLLocalFSFileListActivity activity) {
        super(activity, 2);
    }

    @Override
    Intent newIntent(FileQuery query) {
        Intent intent = new Intent(activity, SFLSendFileActivity.class);
        // Along with the joined path, the item itself goes as FILEINFO. Base path, server
        // id and root path fill UPID, USERID and DEVNM.
        intent.putExtra("SHAREPATH", TextUtil.joinPath(query.getPath(), activity.selectedItem.getName()));
        intent.putExtra("FILEINFO", activity.selectedItem);
        intent.putExtra("UPID", activity.getBasePath());
        intent.putExtra("USERID", activity.getServerId());
        intent.putExtra("DEVNM", activity.getRootPath());
        return intent;
    }
}

package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.response.FileEntryResponse;

/**
 * Row menu "share" of a remote file: fetches the file into a temp copy (reused when its length
 * matches) and hands it to a share intent when the download ends.
 */
class DownloadFileAction implements MenuItemCallback
{
    final SFLPTPFSFileListActivity activity;

    DownloadFileAction(SFLPTPFSFileListActivity act)
    {
        this.activity = act;
    }

    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        activity.dismissFileMenu();
        FileQuery q = activity.getCurrentQuery();
        FileEntryResponse entry = activity.mSelectedFile;
        if ((null != q) && (null != entry))
        {
            String tmp = TempFileManager.getInstance().buildTempFileName(activity.getBasePath(), TextUtil.baseName(entry.getName()), entry.getMtime(), entry.getDeadline());
            File tmpFile = AppPrefs.getInstance().getTempFile(activity, tmp);
            String remoteFile = TextUtil.joinPath(q.getPath(), entry.getName());
            // A directory on the temp path would block writing the file.
            if (tmpFile.isDirectory())
            {
                tmpFile.delete();
            }
            // The last argument asks the download's result handler to share the file.
            if (entry.getDeadline() > AppPrefs.getMaxFileSize())
            {
                activity.confirmDownload(remoteFile, tmpFile, entry.getDeadline(), false, true);
            }
            else
            {
                activity.startDownload(remoteFile, tmpFile, entry.getDeadline(), false, true);
            }
        }
        return true;
    }
}

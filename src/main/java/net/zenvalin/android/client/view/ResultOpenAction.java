/*
 * Context-menu action that opens the selected search result from a local temp copy and downloads
 * it first when needed. The temp name is built from the keyword text, the file's base name, its
 * mtime and getDeadline(), so a change in any of these gives a new name. Every branch passes open
 * as true, and the resume flag comes from the app.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.response.FileEntryResponse;

class ResultOpenAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    ResultOpenAction(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        activity.dismissContextMenu();

        FileEntryResponse header = activity.currentItem;
        if (header != null) {
            String cachedName = TempFileManager.getInstance().buildTempFileName(activity.getKeywordText(), TextUtil.baseName(
                header.getName()), header.getMtime(), header.getDeadline());
            File destPath = AppPrefs.getInstance().getTempFile(activity, cachedName);
            String fromPath = header.getName();

            // The confirm dialog can appear only when the cached file is missing, is not a regular
            // file, or has a length different from getDeadline(). For example, a 10-byte cache for
            // an entry whose getDeadline() is 12 fails this test. A matching copy goes straight to
            // startDownload.
            if ((!destPath.exists()) || (!destPath.isFile()) || (destPath.length() != header.getDeadline())) {
                if (destPath.isDirectory()) {
                    destPath.delete();
                }

                // Values above AppPrefs.getMaxFileSize() ask the user before downloading; smaller
                // ones start at once.
                if (header.getDeadline() > AppPrefs.getMaxFileSize()) {
                    activity.showTmpFileConfirm(fromPath, destPath, header.getDeadline(), activity.getApp().isResumeEnabled(), true);
                } else {
                    activity.startDownload(fromPath, destPath, header.getDeadline(), activity.getApp().isResumeEnabled(), true);
                }
            } else {
                activity.startDownload(fromPath, destPath, header.getDeadline(), activity.getApp().isResumeEnabled(), true);
            }
        }

        return true;
    }
}

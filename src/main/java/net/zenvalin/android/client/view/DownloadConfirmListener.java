/*
 * Confirm-dialog listener that carries the arguments of a pending download. When clicked, it turns
 * on mobile-network use in the app preferences and then calls the activity's startDownload with
 * those arguments unchanged. The preference is set first, so it is already enabled when the
 * download starts. The button pressed is not checked.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import java.io.File;

import net.zenvalin.android.client.common.AppPrefs;

class DownloadConfirmListener implements DialogInterface.OnClickListener
{
    final SFLPTPFSSearchResultActivity activity;

    private final String path;
    private final File localPath;
    private final long fileSize;
    private final boolean resumed;
    private final boolean open;

    DownloadConfirmListener(SFLPTPFSSearchResultActivity activity, String path,
                          File localPath, long fileSize, boolean resumed,
                          boolean open)
    {
        this.activity = activity;
        this.path = path;
        this.localPath = localPath;
        this.fileSize = fileSize;
        this.resumed = resumed;
        this.open = open;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppPrefs.getInstance().setUseMobileNetwork(true);
        activity.startDownload(path, localPath, fileSize, resumed, open);
    }
}

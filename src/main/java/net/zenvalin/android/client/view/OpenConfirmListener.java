/*
 * Confirm-dialog listener that stores the arguments of a pending media open. When clicked, it
 * enables mobile-network use in the app preferences and then calls the explorer activity's
 * openMediaFile with those arguments unchanged. It works with any SFLBaseExplorerActivity, not
 * only the search screen, and ignores which button was pressed.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.net.Uri;

import java.io.File;

import net.zenvalin.android.client.common.AppPrefs;

class OpenConfirmListener implements DialogInterface.OnClickListener
{
    final SFLBaseExplorerActivity activity;

    private final String path;
    private final boolean forceFlag;
    private final Uri contentUri;
    private final Uri intentUri;
    private final File file;

    OpenConfirmListener(SFLBaseExplorerActivity activity, String path, boolean forceFlag, Uri contentUri, Uri intentUri, File file)
    {
        this.activity = activity;
        this.path = path;
        this.forceFlag = forceFlag;
        this.contentUri = contentUri;
        this.intentUri = intentUri;
        this.file = file;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppPrefs.getInstance().setUseMobileNetwork(true);
        activity.openMediaFile(path, forceFlag, contentUri, intentUri, file);
    }
}

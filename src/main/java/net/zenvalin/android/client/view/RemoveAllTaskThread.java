package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.client.common.InternalStorage;

/**
 * Step 4 of the settings screen: empties the local task stores, the three whose sizes
 * RemoveAllSizeTask adds up. The sizes are then counted again, which also closes the request
 * dialog; a store that failed to reset keeps its size on the button.
 */
class RemoveAllTaskThread extends Thread {
    final SFLSettingActivity activity;

    RemoveAllTaskThread(SFLSettingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            DownloadManager.getInstance().reset();
            InternalStorage.getInstance().reset();
            ExternalStorage.getInstance().reset();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            activity.handler.post(new RefreshViewRunnable(activity));
        }
    }
}

package net.zenvalin.android.client.view;

import android.widget.SlidingDrawer;

import net.zenvalin.android.client.common.DownloadManager;

/**
 * Close listener for a drawer panel; refreshes the task status when a
 * download entry is current.
 */
class TaskStatusDrawerCloseListener implements SlidingDrawer.OnDrawerCloseListener{
    final SFLBaseExplorerActivity activity;

    /**
     * Creates instance of TaskStatusDrawerCloseListener.
     * @param activity SFLBaseExplorerActivity instance.
     */
    TaskStatusDrawerCloseListener(SFLBaseExplorerActivity activity){
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed() {

        DownloadManager manager = DownloadManager.getInstance();
        // Refreshes the task status only while the download manager has a current entry. With
        // none, closing does nothing.
        if( null == manager.getCurrentEntry() ){

        }else{
            activity.refreshTaskStatus();
        }
    }
}

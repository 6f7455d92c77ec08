/*
 * Runs on the UI thread after a FileScanThread pass to close the request dialog, refresh the list
 * and report the outcome. If anything was queued it opens SFLMusicPlayerActivity and shows no
 * alert. Otherwise MRET_SUCCESS shows the notify alert with the playmusiclist_not_exist_msg text,
 * MRET_PENDING shows nothing, and other codes replace any current alert with a cancel,
 * not-connected or general failure message.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

/**
 * 播放清单操作结果处理对象
 * 
 *
 */
class PlaylistResultRunnable implements Runnable {
    /**
     * 创建一个新实例 PlaylistResultRunnable.
     */
    PlaylistResultRunnable(SFLLocalContentListActivity contentActivity,
            ResultCode resultCode, boolean openPlayer) {
        activity = contentActivity;
        result = resultCode;
        playing = openPlayer;
    }

    /**
     * 方法: run 执行播放清单相关操作时刷新内容
     */
    @Override
    public void run() {
        Resources resources = activity.getResources();
        activity.dismissRequestDialog();
        activity.onRefreshRequested();
        // playing carries the scan's added flag, so it takes priority over the result code.
        if (playing) {
            Intent playerIntent = new Intent(activity, SFLMusicPlayerActivity.class);
            activity.startActivity(playerIntent);
            return;
        }
        // A null result skips every alert; only the dialog close and refresh happen.
        if (result != null) {
            if (ResultCode.MRET_SUCCESS == result) {
                activity.showAlert(resources.getString(R.string.notify),
                        resources.getString(R.string.playmusiclist_not_exist_msg),
                        0, true);
                return;
            } else if (ResultCode.MRET_PENDING == result) {
                return;
            }

            activity.dismissAlert();
            if (ResultCode.MRET_ERR_CANCELED == result) {
                activity.showAlert(resources.getString(R.string.notify),
                        resources.getString(R.string.playmusiccancel_msg),
                        0, true);
            } else if (ResultCode.MRET_ERR_PEER_NOT_FOUND == result) {
                activity.showAlert(resources.getString(R.string.status_fail),
                        resources.getString(R.string.device_notconnected_msg),
                        0, true);
            } else {
                activity.showAlert(resources.getString(R.string.status_fail),
                        resources.getString(R.string.playmusiclistfail_msg), 0, true);
            }
        }
    }

    final SFLLocalContentListActivity activity;
    /** 播放状态 */
    boolean playing;
    /** 执行结果 */
    ResultCode result;
}

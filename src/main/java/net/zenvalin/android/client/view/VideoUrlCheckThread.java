/*
 * Off the UI thread, checks the given m3u8 URL with a validate task set to 30 * 1000, then posts a
 * VideoViewRunnable with the response to the activity's list handler. Every run posts exactly
 * once: an exception or missing response becomes MRET_ERR_FAIL, and a cancelled task reports
 * MRET_ERR_CANCELED.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;

import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.M3u8ValidateTask;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;

class VideoUrlCheckThread
extends Thread
{
  final SFLPTPFSFileListActivity activity;
  private String serverAddress = "";
  
  
  VideoUrlCheckThread(SFLPTPFSFileListActivity a, String url)
  {
    activity = a;
    serverAddress = url;
  }
  
  
  @Override
  public void run() {
    BaseResponse result = null;

    try {
      CancellableRequest t = new M3u8ValidateTask(serverAddress, 30 * 1000);
      
      // Register the request so it can be cancelled; cancel at once if loading is already in progress.
      synchronized(activity.mTransferLock) {
        if (activity.isLoading()) {
          t.cancel();
        }
        
        // Storing the task under mTransferLock makes it the activity's current transfer.
        activity.mCurrentTranser = t;
      }

      t.execute();
      result = (BaseResponse)t.getResponse();
 
      // A cancelled run still posts, and VideoViewRunnable opens the player for a canceled code as
      // well.
      if (t.isCancelled2()) {
        result.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
      }
    }
    catch (Exception ex) { }
    finally {
      if (result == null) {
        result = new ValueResponse();
        result.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
      }

      // Passes false for refreshDevice, so the runnable does not notify the activity about the
      // device.
      activity.getListHandler().post(new VideoViewRunnable(
          activity, serverAddress, result, false));
    }
  }
  
  
}

/*
 * Runs on the UI thread to finish a playlist request from FileShareThread. It first closes the
 * request dialog and resets the fetch state. It then opens the music player when anything was
 * queued, or otherwise maps the result code to a message.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class PlaylistResultTask 
implements Runnable
{
    final SFLPTPFSSearchResultActivity activity;
    ResultCode result = null;
    boolean openPlayer = false;

    PlaylistResultTask(final SFLPTPFSSearchResultActivity activity_, ResultCode result_, boolean openPlayer_)
    { 
        activity = activity_; 
        result = result_;
        openPlayer = openPlayer_;
    }

    @Override
    public void run()
    {
        Resources res = activity.getResources();
        activity.dismissRequestDialog();
        activity.resetFetchState();

        // openPlayer takes precedence over any result code, so a failure after some items were
        // queued still opens the player.
        if(openPlayer)
        {
            Intent player = new Intent(activity, SFLMusicPlayerActivity.class);
            activity.startActivity(player);
            return;
        }
        else if(result != null)
        {
            // Success without openPlayer means no entry qualified, so the not-exist message is
            // shown; pending shows nothing, and a null result stops after the cleanup above.
            if(ResultCode.MRET_SUCCESS == result)
            { activity.showAlert(res.getString(R.string.notify), res.getString(R.string.playmusiclist_not_exist_msg), 0, true); }
            else if(ResultCode.MRET_PENDING != result)
            { 
                // Any earlier alert is dismissed before the failure alert. Codes without their own
                // message fall back to the generic playlist failure text.
                activity.dismissAlert();

                if(ResultCode.MRET_ERR_CANCELED == result)
                { activity.showAlert(res.getString(R.string.notify), res.getString(R.string.playmusiccancel_msg), 0, true); }
                else if(ResultCode.MRET_ERR_PEER_NOT_FOUND == result)
                { 
                    activity.showAlert(res.getString(R.string.status_fail), 
                        res.getString(R.string.device_notconnected_msg), 
                        0, true); 
                }
                else if(ResultCode.MRET_ERR_SERVER_DISABLED == result)
                { 
                    activity.showAlert(res.getString(R.string.status_fail), 
                        res.getString(R.string.zenvalin_file_server_disabled_msg), 
                        0, true); 
                }
                else 
                { activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.playmusiclistfail_msg), 0, true); }
            }
        }
    }
}

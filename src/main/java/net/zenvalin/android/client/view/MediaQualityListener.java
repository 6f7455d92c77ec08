/*
 * When a media-quality option becomes checked, warns the user unless the current file name ends in
 * .mp4, compared case-insensitively. The warning is an alert dialog, or a toast when the
 * activity's resources are unavailable.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.CompoundButton;
import android.widget.Toast;

import net.zenvalin.android.clnt.R;

class MediaQualityListener
implements CompoundButton.OnCheckedChangeListener
{
    final SFLPTPFSSearchResultActivity activity;
    String fileName = "";

    MediaQualityListener(SFLPTPFSSearchResultActivity activity_)
    { activity = activity_; }

    /**
     * A null name is ignored and the previous name stays in effect; since the initial name is
     * empty, any non-.mp4 name triggers the help message.
     */
    public void setFileName(String fileName_)
    {
        if(fileName_ != null)
        { fileName = fileName_; }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) 
    {
        // Unchecking a button does nothing.
        if(!isChecked) { return; }

        if(fileName.toLowerCase().endsWith(".mp4") == false)
        {
            Resources res = activity.getResources();
            if(res != null)
            { 
                activity.showAlert(res.getString(R.string.notify), res.getString(R.string.mediaquality_original_help_msg), 0, true); 
            }
            else
            { Toast.makeText(activity, R.string.mediaquality_original_help_msg, Toast.LENGTH_LONG).show(); }
        } 
    }
}

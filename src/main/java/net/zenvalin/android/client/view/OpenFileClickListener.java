/*
 * Dialog button handler that keeps an already downloaded media file and starts playback with it.
 * The file is first copied to the offset file ProxyUrlManager keeps for the same name. Video then
 * goes to the activity's prepareFile; other media is opened through an ACTION_VIEW intent on the
 * local proxy url.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;

import java.io.File;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.ProxyUrlManager;

//--------------------------------------------------------------------
//
// manage choice for alert message (when file exists and playback continues with it)
//
class OpenFileClickListener implements DialogInterface.OnClickListener {
	
	//---------------------------------------------
	// data
	final SFLPTPFSSearchResultActivity activity;
	Uri uri = null;
	File file = null;
	boolean isVideo = true;
	
	//---------------------------------------------
	// construction
	OpenFileClickListener(SFLPTPFSSearchResultActivity act, boolean isVideo, Uri uri, File file) {
		activity = act;
		this.uri = uri;
		this.file = file;
		this.isVideo = isVideo;
	}

	//---------------------------------------------
	// continue with the existing file
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// copy the existing file to its offset location
		try {
			if ((file != null) && file.exists()) {
				// Nothing is copied when file is null or missing, but playback still starts.
				FileUtils.copyFile(file, ProxyUrlManager.getInstance().getOffsetFile(file.getName()));
			}
			if (isVideo) {
				activity.prepareFile(uri.toString());
			}
			else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(ProxyUrlManager.getInstance().toLocalUrl(uri.toString())), (isVideo) ? "video/*" : "audio/*");
				activity.startActivity(intent);
				ProxyUrlManager.getInstance().addActiveName(activity.lastMediaUrl);
				// Set only after startActivity returns, so a missing viewer leaves the flag
				// unchanged and shows the alert instead.
				activity.playbackPending = true;
			}
		}
		catch (ActivityNotFoundException e) {
			// unlikely to happen, but...
			Resources r = activity.getResources();
			activity.showAlert(r.getString(R.string.notify), 
					r.getString(R.string.viewfile_fail_msg), 
					Gravity.NO_GRAVITY, true);
		}
	}
}

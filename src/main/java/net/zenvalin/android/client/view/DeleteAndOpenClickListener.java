package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;

import java.io.File;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.ProxyUrlManager;

//--------------------------------------------------------------------
//
// manage choice for alert message (when file exists and needs to be erased to proceed)
//
class DeleteAndOpenClickListener implements DialogInterface.OnClickListener {
	
	//---------------------------------------------
	// data
	final SFLPTPFSSearchResultActivity activity;
	Uri uri = null;
	File file = null;
	boolean isVideo = true;
	
	//---------------------------------------------
	// construction
	DeleteAndOpenClickListener(SFLPTPFSSearchResultActivity act, boolean isVideo, Uri uri, File file) {
		activity = act;
		this.uri = uri;
		this.file = file;
		this.isVideo = isVideo;
	}

	//---------------------------------------------
	// delete the existing file and start from the beginning
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// try to delete any file existing at the destination before proceeding
		if (file != null) {
			// Both the local file and its offset file are removed so playback starts from the
			// beginning. A failed delete is ignored and playback still starts.
			try {
				file.delete();
				File f = ProxyUrlManager.getInstance().getOffsetFile(file.getName());
				if ((f != null) && (f.exists())) {
					f.delete();
				}
			}
			catch (Exception eDel1) {
				// no such file to delete
			}
		}
		// Video goes through prepareFile with the remote URI. Other media opens the local proxy
		// URL, and playbackPending is set only once the player has started.
		if (isVideo) {
			activity.prepareFile(uri.toString());
		}
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(ProxyUrlManager.getInstance().toLocalUrl(uri.toString())), (isVideo) ? "video/*" : "audio/*");
			try {
				activity.startActivity(intent);
				ProxyUrlManager.getInstance().addActiveName(activity.lastMediaUrl);
				activity.playbackPending = true;
			}
			catch (ActivityNotFoundException e) {
				// unlikely to happen, but...
				Resources r = activity.getResources();
				// Without a player only an alert is shown, and playbackPending is left as it was.
				activity.showAlert(r.getString(R.string.notify), 
						r.getString(R.string.viewfile_fail_msg), 
						Gravity.NO_GRAVITY, true);
			}
		}
	}
}

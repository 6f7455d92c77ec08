/*
 * Applies the quality chosen in a MediaQualitySelectDialog to a request prepared through setParams
 * and setOutOfSpace. The availability flags decide which of two uris survives. When the chosen
 * quality exists, the primary uri is dropped and the secondary is used; otherwise the secondary is
 * dropped. The surviving uri is reparsed into a FileRequestInfo, stamped with the quality and a
 * quality-suffixed file name, and rebuilt. The primary path may ask whether to continue an
 * existing file, while the secondary path deletes local copies and opens an external viewer.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileRequestInfo;
import net.zenvalin.android.client.common.MediaQuality;
import net.zenvalin.android.client.common.MediaQualitySelectDialog;
import net.zenvalin.android.client.common.ProxyUrlManager;

//--------------------------------------------------------------------
//
// manage choice for media quality popup dialog
//
class QualitySelectClickListener implements DialogInterface.OnClickListener {
	
	//----------------------------------------------------------------
	// data
	final SFLPTPFSSearchResultActivity activity;
	
	//----------------------------------------------------------------
	FileRequestInfo options = new FileRequestInfo();
	/**
	 * onClick overwrites primaryUri, secondaryUri and file, so setParams must be called again
	 * before each click.
	 */
	Uri primaryUri = null, 
			 	  secondaryUri = null;
	File file = null;
	String fileName = "";
	boolean isVideo = true;
	/**
	 * When true, the primary path shows an out-of-space alert instead of starting playback.
	 */
	boolean outOfSpace = false;
	boolean hasHighQuality = false;
	boolean hasMediumQuality = false;
	boolean hasLowQuality = false;
	
    //----------------------------------------------------------------
    QualitySelectClickListener(SFLPTPFSSearchResultActivity act) {
		activity = act;
		options = new FileRequestInfo();
		primaryUri = null; 
		secondaryUri = null;
		file = null;
		fileName = "";
		isVideo = true;
		outOfSpace = false;
		hasHighQuality = false;
		hasMediumQuality = false;
		hasLowQuality = false;
	}
	
	//----------------------------------------------------------------
	// set options before started
	public void setParams(String displayName, Uri primary, Uri secondary, File media, boolean hq, boolean mq, boolean lq) {
		fileName = (displayName != null) ? displayName : "";
		primaryUri = primary;
		secondaryUri = secondary;
		file = media;
		hasHighQuality = hq;
		hasMediumQuality = mq;
		hasLowQuality = lq;
	}
	public void setOutOfSpace(boolean oos) {
		outOfSpace = oos;
	}
	
	//----------------------------------------------------------------
	@Override	
	public void onClick(DialogInterface dialog, int which) {
		Resources r = activity.getResources();
		Intent intent = null;
		if (dialog instanceof MediaQualitySelectDialog) {
			MediaQualitySelectDialog disp = (MediaQualitySelectDialog)dialog;
			
			// choose uri based on availability and quality chosen
			MediaQuality quality = disp.getQuality();
			// Example: HIGH with hq true nulls primaryUri, so secondaryUri is opened. With hq
			// false, secondaryUri is dropped and the primary is used.
			if (MediaQuality.HIGH == quality) {
				if (hasHighQuality) {
					primaryUri = null;
				}
				else {
					secondaryUri = null;
				}
			}
			else if (MediaQuality.LOW == quality) {
				if (hasLowQuality) {
					primaryUri = null;
				}
				else {
					secondaryUri = null;
				}
			}
			else if (MediaQuality.ORIGINAL == quality) {
				// ORIGINAL always drops the primary, so only the secondary uri can be used.
				primaryUri = null;
			}
			else {
				// default to MediaQuality.MEDIUM
				quality = MediaQuality.MEDIUM;
				// Any quality other than HIGH, LOW or ORIGINAL is handled as MEDIUM, both for the
				// uri choice and for the file suffix.
				if (hasMediumQuality) {
					primaryUri = null;
				}
				else {
					secondaryUri = null;
				}
			}
			if (file != null) {
				// Example: /dir/clip with MEDIUM becomes /dir/clip plus "." plus
				// qualityToString(MEDIUM), so each quality keeps its own local file.
				file = new File(file.getParent(), file.getName() + "." + ProxyUrlManager.qualityToString(quality));
			}
			if (primaryUri != null){
				options.reset();
				// If parsing fails, the uri is kept unchanged. On success, a non-empty fileId is
				// replaced by the suffixed file name and the url is rebuilt with buildUrl(false).
				if (ResultCode.MRET_SUCCESS == options.parse(primaryUri.toString())) {
					options.quality = quality;
					if ((file != null) && (!options.fileId.isEmpty())) {
						options.fileId = file.getName();
					}
					primaryUri = Uri.parse(options.buildUrl(false));
				}
				if (outOfSpace) {
					activity.showAlert(r.getString(R.string.notify), 
							r.getString(R.string.viewmediafile_fail_outofspace_msg_f, 
									TextUtil.baseName(fileName)), 
							Gravity.NO_GRAVITY, true);
				}
				else if ((file != null) && file.exists()) {
					// An existing local file leads to a confirm dialog. Continue copies the file
					// to the offset location through OpenFileClickListener; start deletes it
					// through DeleteAndOpenClickListener.
					String msg = r.getString(R.string.mediaview_continue_msg);
					new AlertDialog.Builder(activity)
						.setTitle(R.string.confirm)
						.setMessage(Html.fromHtml(msg))
						.setPositiveButton(R.string.mediaview_continue, new OpenFileClickListener(activity, isVideo, primaryUri, file))
						.setNegativeButton(R.string.mediaview_start, new DeleteAndOpenClickListener(activity, isVideo, primaryUri, file))
						.show();
				}
				else 
				{
					// With no existing file, any stale offset file for the name is removed so
					// playback starts from zero. A null file throws inside the try and is ignored.
					try {
						ProxyUrlManager.getInstance().getOffsetFile(file.getName()).delete();
					}
					catch (Exception e) {
						// no such file to delete
					}
					// Set before playback starts; the catch at the bottom clears it if no viewer
					// exists.
					activity.playbackPending = true;
					if (isVideo) {
						activity.prepareFile(primaryUri.toString());
					}
					else {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(ProxyUrlManager.getInstance().toLocalUrl(primaryUri.toString())), (isVideo) ? "video/*" : "audio/*");
					}
				}
			}
			else if (secondaryUri != null) {
				options.reset();
				if (ResultCode.MRET_SUCCESS == options.parse(secondaryUri.toString())) {
					options.quality = quality;
					if ((file != null) && (!options.fileId.isEmpty())) {
						options.fileId = file.getName();
					}
					secondaryUri = Uri.parse(options.buildUrl(false));
				}
				// The secondary path never reuses a local copy: both the suffixed file and its
				// offset file are deleted.
				if (file != null) {
					try {
						file.delete();
					}
					catch (Exception e) {
						// no such file to delete
					}
					try {
						ProxyUrlManager.getInstance().getOffsetFile(file.getName()).delete();
					}
					catch (Exception e) {
						// no such file to delete
					}
				}
				// The secondary uri is always opened in an external viewer, even for video.
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(ProxyUrlManager.getInstance().toLocalUrl(secondaryUri.toString())), (isVideo) ? "video/*" : "audio/*");
			}
			else {
				// Reached when both uris are null, for example ORIGINAL with no secondary.
				activity.showAlert(r.getString(R.string.notify), 
						r.getString(R.string.viewmediafile_fail_msg_f, TextUtil.baseName(fileName)), 
						Gravity.NO_GRAVITY, true);
			}
			// intent is set only for non-video primary playback and for the secondary path.
			if (intent != null) {
				try {
					activity.startActivity(intent);
					ProxyUrlManager.getInstance().addActiveName(activity.lastMediaUrl);
				}
				catch (ActivityNotFoundException e) {
					// unlikely to happen, but...
					activity.playbackPending = false;
					activity.showAlert(r.getString(R.string.notify), 
							r.getString(R.string.viewmediafile_fail_msg_f, TextUtil.baseName(fileName)), 
							Gravity.NO_GRAVITY, true);
				}
			}
		}
	}
}

package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import java.io.File;

/*
 * Dialog button that starts the download of the selected file with the stored parameters.
 */
class FileOptionsClickListener implements DialogInterface.OnClickListener {

	//---------------------------------------------
	// data
	final SFLPTPFSSearchResultActivity activity;
	/**
	 * onClick passes whatever setParams stored last; before any setParams call it passes these
	 * defaults.
	 */
	String name = "";
	File file = null;
	long size = 0L;
	boolean isVideo = false;
	boolean showProgress = false;
	
	//---------------------------------------------
	// construction
	FileOptionsClickListener(SFLPTPFSSearchResultActivity act) {
		activity = act;
		name = "";
		file = null;
		size = 0L;
		isVideo = false;
		showProgress = false;
	}

	//---------------------------------------------
	// set parameters before starting fetch
	public void setParams(String nm, File file, long size, boolean isVideo, boolean showProgresss) {
		// A null name becomes "" so startDownload never receives a null name; file is passed on as
		// given and may be null.
		this.name = (nm != null) ? nm : "";
		this.file = file;
		this.size = size;
		this.isVideo = isVideo;
		this.showProgress = showProgresss;
	}

	//---------------------------------------------
	// start the download with the stored parameters
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startDownload(name, file, size, isVideo, showProgress);
	}
}

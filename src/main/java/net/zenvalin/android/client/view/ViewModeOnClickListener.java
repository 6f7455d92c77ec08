/*
 * Puts the song list into edit mode. When the adapter reports it on, the toolbar changes: the
 * clicked button is hidden and disabled, done and delete appear, and exit and equalizer are
 * hidden.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class ViewModeOnClickListener implements View.OnClickListener {
	final SFLMusicPlayerActivity activity;

	ViewModeOnClickListener(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		//-- Switch song list to edit mode --
		if (activity.songAdapter != null)
			activity.songAdapter.setEditMode(true);
		// Unlike the exit path, nothing changes when the adapter is missing.
		if (activity.songAdapter != null && activity.songAdapter.isEditMode()) {
			v.setVisibility(View.GONE);
			v.setEnabled(false);
			activity.listEditDoneButton.setVisibility(View.VISIBLE);
			activity.deleteButton.setVisibility(View.VISIBLE);
			activity.exitButton.setVisibility(View.GONE);
			activity.equalizerButton.setVisibility(View.GONE);
			activity.listEditDoneButton.setEnabled(true);
		}
	}
}

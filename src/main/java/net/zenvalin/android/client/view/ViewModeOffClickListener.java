/*
 * Leaves song list edit mode. Once the adapter reports edit mode off, it restores the normal
 * toolbar: edit, exit and equalizer are shown, delete is hidden, and the clicked button is hidden
 * and disabled.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class ViewModeOffClickListener implements View.OnClickListener {
	final SFLMusicPlayerActivity activity;

	ViewModeOffClickListener(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		//-- Leave song list edit mode --
		if (activity.songAdapter != null)
			activity.songAdapter.setEditMode(false);
		if (!activity.songAdapter.isEditMode()) {
			v.setVisibility(View.GONE);
			v.setEnabled(false);
			activity.listEditButton.setVisibility(View.VISIBLE);
			activity.deleteButton.setVisibility(View.GONE);
			activity.exitButton.setVisibility(View.VISIBLE);
			activity.equalizerButton.setVisibility(View.VISIBLE);
			activity.listEditButton.setEnabled(true);
			// The playlist updater is restarted only on this exit path.
			activity.playerService.startPlaylistUpdater();
		}
	}
}

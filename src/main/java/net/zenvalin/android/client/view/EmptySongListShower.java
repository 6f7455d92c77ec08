/*
 * Posted to the activity handler when the bound player service has an empty playlist. It hides the
 * song list frame and shows the no-songs text in its place.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.clnt.R;

class EmptySongListShower implements Runnable {

	final PlayerServiceConnection connection;

	EmptySongListShower(PlayerServiceConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		final View songFrame = connection.activity.findViewById(R.id.sflmusicplayer_songlistfrm);
		final View noSongsTextFrame = connection.activity.findViewById(R.id.sflmusicplayer_nosongtv);
		songFrame.setVisibility(View.GONE);
		noSongsTextFrame.setVisibility(View.VISIBLE);
	}

}

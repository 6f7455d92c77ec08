/*
 * Scrolls the song list to the player's current index; it is posted after the service binds.
 */
package net.zenvalin.android.client.view;

class SongListSelector implements Runnable {

	final PlayerServiceConnection connection;

	SongListSelector(PlayerServiceConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		if(connection.activity.playerService == null || connection.activity.songList == null)
			return ;
		//select current item in the listview always
		final int total = connection.activity.playerService.getPlaylistSize();
		final int currentPos = connection.activity.playerService.getCurrentIndex();
		// Only indexes from 0 to size-1 are selected; for example, with 5 songs an index of 5 or
		// -1 is skipped.
		if (total > currentPos && currentPos >= 0) {
			connection.activity.songList.setSelection(currentPos);
		}
	}

}

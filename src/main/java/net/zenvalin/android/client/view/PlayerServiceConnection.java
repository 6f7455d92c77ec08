/*
 * Handles binding to the background service. It stores the service and its player session on the
 * activity, registers the activity's listener and starts the cache pruner. It then schedules UI
 * work on the handler based on playlist size, current playback and any requested song URL. When a
 * session exists, a delayed selection of the current song-list row follows. Disconnection only
 * clears the bound flag.
 */
package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.clnt.service.ServiceBinder;

class PlayerServiceConnection implements ServiceConnection {

		final SFLMusicPlayerActivity activity;

		PlayerServiceConnection(final SFLMusicPlayerActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.bgService = ((ServiceBinder)service).getService();
			activity.playerService = activity.bgService.getSession();
			// bound is set before the null check, so it stays true even when the service has no
			// session.
			activity.bound = true;
			if(activity.playerService == null)
				return;
			activity.playerService.setListener(activity.serviceListener);
			activity.playerService.startCachePruner();
			//check songList
			if(activity.playerService.getPlaylistSize() <= 0) {
				//nothing to play
				activity.handler.post(new EmptySongListShower(this));
			}else{
				activity.songAdapter.notifyDataSetChanged();
			}
			activity.handler.post(new PagerAttacher(this));
			// A song is looked up or selected only when nothing is playing and the position is
			// zero or less; otherwise only a 500 ms delayed view update is posted.
			if(!activity.isPlaying() && activity.getCurrentPosition() <= 0) {
				if (null != activity.musicUrl && !activity.musicUrl.isEmpty()) {
					//uri to play was specified explicitly
					if(activity.findSongByUri(activity.musicUrl)) {
						activity.handler.post(activity.hideProgressTask);
						activity.handler.post(activity.updateTask);
					}else {
						// When the URL is not found, progress is not hidden here, and the view
						// update is posted after 500 ms.
						final long delay = 500L;
						activity.handler.postDelayed(activity.updateTask, delay);
					}
				} else {
					//play current if no uri was specified
					activity.playerService.selectSong(activity.playerService.getCurrentIndex());
					// Progress is hidden at once only if the service is already playing after it
					// selects its current index.
					if(activity.isServicePlaying()) {
						activity.handler.post(activity.hideProgressTask);
						activity.handler.post(activity.updateTask);
					}else {
						final long delay = 500L;
						activity.handler.postDelayed(activity.updateTask, delay);
					}
				}
			}else{
				//playback was already in progress, update the view later
				final long delay = 500L;
				activity.handler.postDelayed(activity.updateTask, delay);
			}
			// The list row selection is posted with a 500 ms delay on every path that reaches
			// here.
			activity.handler.postDelayed(new SongListSelector(this), 500L);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.bound = false;
		}

	}

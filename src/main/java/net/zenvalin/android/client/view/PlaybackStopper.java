/*
 * Background thread that clears the player service's state and stops playback, ignoring any
 * exception. It then always posts the activity's seek task to the UI handler, even if stopping
 * fails.
 */
package net.zenvalin.android.client.view;

class PlaybackStopper extends Thread {
	
	final SFLMusicPlayerActivity activity;

	PlaybackStopper(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {

		try {
			if (activity.playerService != null) {
				activity.playerService.clearAll();
				activity.playerService.stopPlayback();
			}
		} catch (Exception e) {
		}finally {
			activity.handler.post(activity.seekTask);
		}
	}
}

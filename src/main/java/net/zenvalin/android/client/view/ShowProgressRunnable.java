/*
 * Runnable that shows the music player's progress indicator by calling showProgress(true).
 */
package net.zenvalin.android.client.view;

class ShowProgressRunnable implements Runnable {
	final SFLMusicPlayerActivity activity;

	ShowProgressRunnable(final SFLMusicPlayerActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		activity.showProgress(true);
	}
}

/*
 * Runnable that hides the music player activity's progress indicator by calling
 * showProgress(false).
 */
package net.zenvalin.android.client.view;

class HideProgressRunnable implements Runnable {
	final SFLMusicPlayerActivity activity;

	HideProgressRunnable(final SFLMusicPlayerActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		activity.showProgress(false);
	}
}

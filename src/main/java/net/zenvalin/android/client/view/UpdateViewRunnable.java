package net.zenvalin.android.client.view;

class UpdateViewRunnable implements Runnable {
	final SFLMusicPlayerActivity activity;

	UpdateViewRunnable(final SFLMusicPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Updating the view here consists only of hiding the progress indicator.
		activity.hideProgress();
	}
}

/*
 * Resets the media controller's progress to zero and disables it. A missing controller means no
 * change, and any exception is printed and ignored.
 */
package net.zenvalin.android.client.view;

class PlayButtonDisabler implements Runnable {
	final SFLMusicPlayerActivity activity;

	PlayButtonDisabler(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			if (activity.mediaController != null) {
				activity.mediaController.setProgress(0);
				activity.mediaController.setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

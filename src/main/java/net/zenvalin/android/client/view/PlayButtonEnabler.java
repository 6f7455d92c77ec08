/*
 * Counterpart of PlayButtonDisabler: resets the media controller's progress to zero and enables
 * it, printing and ignoring any exception.
 */
package net.zenvalin.android.client.view;

class PlayButtonEnabler implements Runnable {
	final SFLMusicPlayerActivity activity;

	PlayButtonEnabler(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}
	@Override
	public void run() {
		try{
			if(activity.mediaController != null) {
				activity.mediaController.setProgress(0);
				activity.mediaController.setEnabled(true);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
}

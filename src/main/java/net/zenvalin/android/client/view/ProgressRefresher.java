/*
 * Asks the media controller, when there is one, to update its progress display; exceptions are
 * printed and ignored.
 */
package net.zenvalin.android.client.view;

class ProgressRefresher implements Runnable {
	final SFLMusicPlayerActivity activity;

	ProgressRefresher(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		try{
			if(activity.mediaController != null)
				activity.mediaController.updateProgress();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

package net.zenvalin.android.client.view;

/**
 * Runs isAlbumArtShown on the UI thread; its return value is ignored.
 */
class UiRefreshTask implements Runnable { 
	
	final SendCallback owner;
	
	UiRefreshTask(SendCallback owner) { this.owner = owner; }

	@Override
	public void run() {
		owner.activity.isAlbumArtShown();
	}
}

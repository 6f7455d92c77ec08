/*
 * UI task that hides the progress indicator and asks the playlist adapter and the album pager
 * adapter, each when present, to refresh.
 */
package net.zenvalin.android.client.view;

class PlayerRefreshRunnable implements Runnable {

	final SFLMusicPlayerActivity activity;
	PlayerRefreshRunnable(SFLMusicPlayerActivity a) { activity = a; }
	@Override
	public void run()
	{
		activity.hideProgress();
		if (null != activity.songAdapter)
			activity.songAdapter.notifyDataSetChanged();
		if (null != activity.albumAdapter)
			activity.albumAdapter.notifyDataSetChanged();
	}
}

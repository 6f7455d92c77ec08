/*
 * Takes the finished lookup result from the activity's position thread, together with the lyrics
 * it writes into a reused buffer. It hands both to the album adapter and then refreshes the
 * adapter. Nothing is handed over when the service, adapter or pager is missing.
 */
package net.zenvalin.android.client.view;

import com.mpatric.mp3agic.Mp3File;

 class SearchResultsUpdater implements Runnable {
	final SFLMusicPlayerActivity activity;
	StringBuffer lyricsBuffer;

	SearchResultsUpdater(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
		lyricsBuffer = new StringBuffer();
	}

	@Override
	public void run() {
		try {
			final Mp3File xmu = activity.positionThread.takeResult(lyricsBuffer);
			if(activity.playerService == null || activity.albumAdapter == null || activity.albumPager == null)
				return;
			activity.albumAdapter.setPending(xmu, lyricsBuffer.toString());
			activity.albumAdapter.notifyDataSetChanged();
		} catch(Exception e) {
			e.printStackTrace();
		}catch(OutOfMemoryError oe) {
			oe.printStackTrace();
		}
	}

}

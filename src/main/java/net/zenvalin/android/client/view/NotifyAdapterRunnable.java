/*
 * Runnable that tells the song list adapter its data changed, and does nothing while the adapter
 * has not been created.
 */
package net.zenvalin.android.client.view;

class NotifyAdapterRunnable implements Runnable {
	final SFLMusicPlayerActivity activity;

	NotifyAdapterRunnable(final SFLMusicPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.songAdapter != null) {
			activity.songAdapter.notifyDataSetChanged();
		}
	}
}

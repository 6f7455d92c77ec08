/*
 * Posted to the main thread to close the loader's request dialog when loading throws.
 */
package net.zenvalin.android.client.view;

class HideProgressTask implements Runnable {
	final MessageListLoader loader;
	
	HideProgressTask(final MessageListLoader ml) {
		loader = ml;
	}
	
	@Override
	public void run() {
		loader.activity.dismissRequestDialog();
	}
}

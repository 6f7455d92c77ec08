package net.zenvalin.android.client.common;

import android.view.View;

/**
 * Runnable to hide the given view
 * 
 */
class HideViewRunnable implements Runnable {
	
	private final View view;
	
	/**
	 * Constructs HideViewRunnable
	 * @param view View to be hidden
	 */
	HideViewRunnable(View view) {
		this.view= view;
	}
	
	@Override
	public void run() {
		// GONE also removes the view from layout, unlike INVISIBLE.
		view.setVisibility(View.GONE);
	}
}

/*
 * Posted after the player service binds. It gives the album pager the album adapter as both its
 * adapter and its page listener, and keeps one offscreen page on each side. It is skipped when
 * there is no pager.
 */
package net.zenvalin.android.client.view;

class PagerAttacher implements Runnable {

	final PlayerServiceConnection connection;

	PagerAttacher(PlayerServiceConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		if(connection.activity.albumPager != null) {
			connection.activity.albumPager.setAdapter(connection.activity.albumAdapter);
			connection.activity.albumPager.setOnPageChangeListener(connection.activity.albumAdapter);
			connection.activity.albumPager.setOffscreenPageLimit(1);
		}
	}

}

/*
 * Positive-button handler of the mobile-data warning that records the user's consent in the app
 * preferences; then, only if the service is already playing, it opens the album drawer if closed,
 * schedules the drawer to close 200 ms later, hides the progress indicator and seeks to 0.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.AppPrefs;

class MobileNetworkConfirmListener implements DialogInterface.OnClickListener
{
	final PlaylistAdapter		adapter;
	MobileNetworkConfirmListener(PlaylistAdapter a)
	{
		adapter = a;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AppPrefs.getInstance().setUseMobileNetwork(true);
		
		// 正在播放，则继续
		if (adapter.activity.isServicePlaying()) {
			if (null != adapter.activity.albumDrawer) {
				if (!adapter.activity.albumDrawer.isOpened()) {
					adapter.activity.albumDrawer.animateOpen();
					if (null != adapter.activity.mediaController)
						adapter.activity.handler.postDelayed(adapter.activity.drawerCloseTask, 200);
				}
			}
			adapter.activity.handler.post(adapter.activity.hideProgressTask);
			adapter.activity.mediaController.seekTo(0);
		}
	}
}

/*
 * Dialog button handler that sets the mobile-network preference to true and then pauses the music
 * player activity, in that order.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.AppPrefs;

class ExitConfirmListener implements DialogInterface.OnClickListener {

	final SFLMusicPlayerActivity activity;

	ExitConfirmListener(SFLMusicPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppPrefs.getInstance().setUseMobileNetwork(true);
		activity.pause();
	}

}

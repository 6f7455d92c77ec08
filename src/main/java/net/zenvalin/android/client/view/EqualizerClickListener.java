/*
 * Click handler that opens the equalizer activity in single-top mode and passes the player's
 * current audio session id as the SESSIONID extra.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.View;

class EqualizerClickListener implements View.OnClickListener {
	final SFLMusicPlayerActivity activity;

	EqualizerClickListener(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		// -- launch Equalizer activity
		int sessionId = 0;
		// Nothing happens while the player service is not bound, because there is no session id to
		// pass.
		if (activity.playerService != null) {
			sessionId = activity.playerService.getAudioSessionId();
			final Intent equalizerIntent = new Intent(activity,
					SFLEqualizerActivity.class);
			//* -- START Equalizer Activity in single top mode
			equalizerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			equalizerIntent.putExtra("SESSIONID", sessionId);
			activity.startActivity(equalizerIntent);
		}
	}
}

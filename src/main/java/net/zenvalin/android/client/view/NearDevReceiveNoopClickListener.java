/*
 * Dialog button handler that keeps a reference to the receive activity but does nothing when
 * clicked.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class NearDevReceiveNoopClickListener implements DialogInterface.OnClickListener {
	final SFLNearDevReceiveActivity activity;
	NearDevReceiveNoopClickListener(SFLNearDevReceiveActivity act)
	{
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}

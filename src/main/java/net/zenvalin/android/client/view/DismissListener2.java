package net.zenvalin.android.client.view;

import android.content.DialogInterface;

/**
 * Empty handler for dialog buttons that need no action of their own.
 */
class DismissListener2 implements DialogInterface.OnClickListener {
	final SFLNearDevReceiveActivity activity;
	DismissListener2(SFLNearDevReceiveActivity act)
	{
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}

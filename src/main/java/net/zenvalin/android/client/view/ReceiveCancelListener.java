/*
 * Dialog button handler that ends the activity's receive session by calling finish on its
 * receiveController.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class ReceiveCancelListener implements DialogInterface.OnClickListener
{
	final SFLNearDevReceiveActivity activity;
	ReceiveCancelListener(SFLNearDevReceiveActivity act)
	{
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.receiveController.finish();
	}
}

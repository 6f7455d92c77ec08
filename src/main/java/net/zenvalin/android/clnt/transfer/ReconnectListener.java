/*
 * On the first click, turns on the mobile-network setting in the shared AppPrefs and then asks the
 * owner to retry.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;
import net.zenvalin.android.client.common.AppPrefs;

class ReconnectListener implements DialogInterface.OnClickListener
{
	final ExtractTaskAction owner;
	ReconnectListener(ExtractTaskAction owner)
	{
		this.owner=owner;
		clicked=false;
	}
	boolean clicked=false;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (!clicked)
		{
			clicked=true;
			AppPrefs sPrefs=AppPrefs.getInstance();
			sPrefs.setUseMobileNetwork(true);
			owner.retry();
		}
	}
}

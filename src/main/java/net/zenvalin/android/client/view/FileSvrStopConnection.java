package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.PTPFileSvrStub;

class FileSvrStopConnection implements ServiceConnection
{
	final SFLUserDevListActivity activity;
	
	FileSvrStopConnection(final SFLUserDevListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) 
	{
		IPTPFileSvrService fsvr = PTPFileSvrStub.asInterface(service);
		try
		{
		   // asInterface can return null. A RemoteException is only logged, so the receiver is
		   // still rescheduled.
		   if(null != fsvr)
		   		fsvr.clear();
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
		
		activity.bgReceiver.restart();
		// Delay is 400<<1 = 800 ms after the receiver is reset.
		activity.uiHandler.postDelayed(activity.bgReceiver, 400<<1);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		
	}

}

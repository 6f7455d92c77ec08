package net.zenvalin.android.clnt.command;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.PTPFileSvrStub;

/** callback for ServiceConnection event */
class FileHandleMode implements ServiceConnection
{
	/**
	 * Its mLock guards mBound and mService, and wakes waitForService.
	 */
	final BinderTask owner;
	
	FileHandleMode( BinderTask owner )
	{
		this.owner = owner;
	}
	
	/**
	 * mBound is set even when asInterface returns null, so unbind() still calls unbindService.
	 * mService stays null then, and the waiter runs to its time limit.
	 */
	@Override
	public void onServiceConnected( ComponentName name, IBinder binder )
	{
		// we've bound to the service.
		IPTPFileSvrService svr = PTPFileSvrStub.asInterface( binder );
		synchronized( owner.mLock )
		{
			owner.mBound = true;
			if ( svr != null )
			{
				owner.mService = svr;
			}
	        //just in case there is a relevant wait, this won't hurt
			owner.mLock.notifyAll();
		}
	}
	
	/**
	 * Clears mBound, so a later unbind() skips unbindService. No notify here; the waiter only
	 * returns on a non-null service.
	 */
	@Override
	public void onServiceDisconnected( ComponentName name )
	{	
		//we've unbound from the service
		synchronized( owner.mLock )
		{
			owner.mBound = false;
			owner.mService = null;
		}
	}
}

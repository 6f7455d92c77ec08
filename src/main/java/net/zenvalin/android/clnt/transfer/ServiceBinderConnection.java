package net.zenvalin.android.clnt.transfer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.client.common.PTPFileSvrStub;

/**
 * Holds the bound service interface in the holder and wakes a thread waiting on bindLock.
 */
class ServiceBinderConnection implements ServiceConnection
{
	final ServiceHolder holder;

	ServiceBinderConnection( ServiceHolder owner )
	{
		holder = owner;
	}

	@Override
	public void onServiceConnected( ComponentName className, IBinder binder )
	{
		synchronized( holder.bindLock )
		{
			holder.binder = PTPFileSvrStub.asInterface( binder );
			// Called under the same lock the waiter holds, so the new binder is visible when it
			// wakes.
			holder.bindLock.notify();
		}
	}

	@Override
	public void onServiceDisconnected( ComponentName className )
	{
		synchronized( holder.bindLock )
		{
			holder.binder = null;
		}
	}

}

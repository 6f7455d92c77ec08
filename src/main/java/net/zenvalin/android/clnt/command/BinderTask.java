package net.zenvalin.android.clnt.command;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import app.net.util.NetUtil;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.clnt.service.SFLFileSvrService;

/** Encapsulates setup tasks required to run tasks associated with the file server service */
public abstract class BinderTask extends CancellableRequest
{
	/**
	 * May be null; bindService then returns false and run() calls onService(null) without binding.
	 */
	private Context mContext = null;
	/** service interface, set once the service is bound */
	IPTPFileSvrService mService = null;
	/** protects service object variable */
	Object mLock = new Object();
	/** true if the service is bound */
    boolean mBound = false;
    /** intent used to bind to the file server service */
    private Intent mBindIntent = null;
    /** callback for ServiceConnection event */
    private ServiceConnection serviceConnection = new FileHandleMode( this );

	/**
	 * Constructor
	 * @param context - context used to bind the service
	 */
	public BinderTask( Context context )
	{
		//save context
		mContext = context;
	}

	/**
	 * Bind to file transfer server
	 * @return true if succeeded
	 */
	private boolean bindService()
	{
		// Binds only when a context exists and no service is held yet. A false return sends run()
		// down the path with no service.
		boolean success = false;
		synchronized( mLock )
		{
	        if ( (mContext != null) && (mService == null) )
	        {
				//create the intent for binding to the service
				if ( mBindIntent == null )
				{
					// The intent is built on the first bind and reused on later binds.
					mBindIntent = new Intent( mContext, SFLFileSvrService.class );
				}
				//bind to the service for the RPC functions
				success = mContext.bindService( mBindIntent, serviceConnection, Context.BIND_AUTO_CREATE );
	        }
		}
        //return how we did it
        return success;
	}

	/**
	 * Wait for service to finish binding
	 * @return service instance on success
	 */
	private IPTPFileSvrService waitForService()
	{
		// Waits under mLock until onServiceConnected stores a service, or until cancelled or the
		// time limit passes. Returns null if no service arrived.
		long startTime = NetUtil.currentMillis();
		do
		{
			synchronized( mLock )
			{
				if ( mService != null )
				{
					return mService;
				}
				try
				{
					// wait() releases mLock so the connection callback can take it and notify. The
					// 10 s limit lets the cancel and elapsed checks run again.
					mLock.wait( 10000 );
				}
				catch( Exception ignored ){}
			}
		}
		// Elapsed time is checked only after each wait. The loop keeps going at 0, 10, 20 and 30
		// s, so a service that never arrives gives up after about 40 s.
		while( (!isCancelled2()) &&
			   ( 30000 >= NetUtil.unsignedDiff( startTime, NetUtil.currentMillis() ) ) );
		// Null after a cancel or timeout; onService must accept null.
		return mService;
	}

	/**
	 * Unbind from service
	 */
	private void unbind()
	{
		// unbindService is called only after onServiceConnected has set mBound. Clearing mService
		// makes the next bindService bind again.
		synchronized (mLock)
		{
			if ( mBound )
			{
				mContext.unbindService( serviceConnection );
				mBound = false;
				mService = null;
			}
		}
	}

	@Override
	protected void run()
	{
		// Both branches call onService. The service is null when binding failed or no connection
		// arrived in time.
		if ( bindService() )
		{
			try
			{
				//process service
				onService( waitForService() );
			}
			finally
			{
				// In finally so the binding is released even if onService throws.
				unbind();
			}
		}
		else
		{
			//binding failed, but allow task to run without service
			onService( null );
		}
	}

	/**
	 * Process server object as part of thread
	 * @param service - server object
	 */
	protected abstract void onService( IPTPFileSvrService service );
}

package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.clnt.service.SFLFileSvrService;

/**
 * Connection list screen. It binds to SFLFileSvrService itself and, while resumed, keeps
 * refreshRunnable queued on the base activity's handler.
 */
public class SFLConnListActivity extends SFLBaseActivity
{
    //===========================================================================
    // VARIABLES
    //===========================================================================
    
    /** File Server IPC interface; null while not bound. */
    IPTPFileSvrService serviceBinder = null;
    
    /** Threading locking object. */
    Object lock = new Object();
    
    /** Flag : service binding status */
    boolean bound = false;
    
    /** Service binding info */
    private Intent bindIntent = null;
    
    byte[] emptyBytes = new byte[0];
    
    /** Adapter of the connection list. */
    ConnListAdapter listAdapter = null;
    
    /** Closing flag. */
    boolean destroyed = false;
    
    /**
     *  Flag : OS binding requested; asynchronous operations must check this flag
     *  before accessing serviceBinder, to make sure it is signaled by the OS.
     */ 
    boolean bindRequested = false;
    
    /** Refresh task */
    Runnable refreshRunnable = new ConnListPoller(this);
    
    /** Service connection callbacks. */
    private ServiceConnection serviceConnection = new ConnServiceConnection(this);

    
	//===========================================================================
	// METHODS
	//===========================================================================
    
    
    /**
     *  Attempts to bind to the Service.
     *  
     *  @return True if binding succeeded; False if binding attempt failed or
     *      already bound to the service.
     */
    protected boolean bindToService()
    {
        // Binding is only requested while serviceBinder is null. The result is whether the OS
        // accepted the bind request, not whether the connection exists yet.
        boolean retv = false;
        synchronized(lock)
        {
            if (serviceBinder == null)
            {
               // Created once and reused for every later bind attempt.
               if (bindIntent == null)
               {
                  bindIntent = new Intent(this, SFLFileSvrService.class);
               }
               retv = bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        return retv;
    }
    
    /**
     *  Attempts to bind to the Service, if not already bound.
     *  
     *  @return The File Server IPC interface if bound to service; null otherwise.
     */
    protected IPTPFileSvrService getServiceBinder()
    {
        // The first call only requests the bind and returns null. Later calls return whatever
        // serviceBinder holds, which stays null until the connection callback fills it. If the
        // request was refused, bindRequested stays false and the next call tries again.
        IPTPFileSvrService retv = null;
        if (!bindRequested)
        {
           bindRequested = bindToService();
        }
        else
        {
           // Read under the same lock that bindToService and unbindFromService use.
           synchronized(lock)
           {
              retv = serviceBinder;
           }
        }
        return retv;
    }
    
    /**
     *  Attempt to unbind from Service if bound.
     */
    protected void unbindFromService()
    {
        // Guarded by the bound and bindRequested flags so unbindService runs at most once per
        // binding. Clearing serviceBinder makes getServiceBinder return null afterwards.
        synchronized(lock)
        {
            if (bound || bindRequested)
            {
                this.unbindService(serviceConnection);
                bound = false;
                bindRequested = false;
                serviceBinder = null;
            }
        }
    }
    
	// =====================================================
	// INTERNAL CALLBACKS : Called by the framework.
	// =====================================================
    
    /**
     *  Called when the 'close' button is clicked.
     */
    public void onCloseBtnClick(View view)
    {
        finish();
    }
    
    /** {@inheritDoc} */
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
	}

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        onFetchDone();
        
        setContentView(R.layout.sflconnlist);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        /*-------------------------------------------------------------
         * Connection List Adapter creation.
         *-------------------------------------------------------------*/
        listAdapter = new ConnListAdapter(this);
        ListView usrList = (ListView) findViewById(R.id.sflconnlist_userlist);
        usrList.setAdapter(listAdapter);
        
        /*-------------------------------------------------------------
         * Service binding.
         *-------------------------------------------------------------*/
        bindRequested = bindToService();
    }

 
    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        /* Cancel polling. */
        destroyed = true;
        // Drops every queued post of refreshRunnable, so no refresh runs after destruction.
        getHandler().removeCallbacks(refreshRunnable);
        
        // Unbinding happens after polling has stopped.
        unbindFromService();
    }

    /** {@inheritDoc} */
    @Override
    public void onPause()
    {
        /* Cancel polling. */
        destroyed = true;
        // Polling stops whenever the screen leaves the foreground. destroyed is also set here and
        // cleared in onResume, so it means "not resumed" rather than only "destroyed".
        getHandler().removeCallbacks(refreshRunnable);
        
        super.onPause();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Cleared before the runnable is posted again.
        destroyed = false;
        
        /* Start polling. */
        getHandler().removeCallbacks(refreshRunnable);
        // The removeCallbacks just above it ensures that at most one copy of refreshRunnable is
        // ever queued.
        getHandler().post(refreshRunnable);
    }

    /** {@inheritDoc} */
    @Override
    public BackgroundTask createRequest()
    {
        // This screen issues no background request.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void onStepResult(int progress, int total,
                             DownloadManager manager)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onStepError(int error, int total,
                            DownloadManager manager)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onStepDone(int progress, int total,
                           DownloadManager manager)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void onMessageReceived(String header, String body)
    {
    }

    /** {@inheritDoc} */
    @Override
    protected boolean allowsLockScreen()
    {
        return false;
    }

    
    /** {@inheritDoc} */
    @Override
    protected String getScreenTag()
    {
        return "connlistactivity";
    }

    /** {@inheritDoc} */
    @Override
    public boolean shouldAutoBind()
    {
        // Automatic binding is off because onCreate binds through bindToService.
        return false;
    }
}

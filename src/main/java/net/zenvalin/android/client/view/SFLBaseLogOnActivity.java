package net.zenvalin.android.client.view;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileListLauncher;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.IntentCallback;
import net.zenvalin.android.client.common.ListCache;
import net.zenvalin.android.client.common.SelectionListener;
import net.zenvalin.android.client.common.UserDevListDialog;
import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.clnt.service.SFLFileSvrService;

/**
 * Superclass for activities requiring user authentication.
 */
public abstract class SFLBaseLogOnActivity extends SFLBaseActivity
{

	//**************************************************
	//* member variables
	//**************************************************
	
	//lock objects
	Object					lock							= new Object();
	
	//flag that shows a request is currently being fulfilled
	boolean					logOnRequested					= false;
	
	//intent of the file service
	Intent					fileServiceIntent				= null;
		
	//Handler for updating ui
  private LogOnServiceStopPoller    connectionHandler            = new LogOnServiceStopPoller(this);
  
	//binder for SFL service
	IPTPFileSvrService serviceBinder                    = null;
	
	//service connection for the file service
	ServiceConnection		fileServiceConnection			= new LogOnServiceConnection(this);
	
	//service connection for the background service
	ServiceConnection		bgServiceConnection				= new BgServiceConnection(this);
	
	FileListLauncher    		requestQueue					= null;

	Object								syncLock				= new Object();
	
	private boolean						logOnInProgress			= false;
		
	//has the request state been checked?
	boolean						logOnChecked					= false;
	
  private CancelCallback		activityListener 				= new LogOnFlagCallback(this);

  private UserDevListDialog devListDialog = null;
  
  ProgressDialogRunnable connectionCallback = new ProgressDialogRunnable(this);
  
  SelectionListener connectionListener = new LogOnResultCallback(this);
  
	private IntentCallback actionCallback = null; // Command Object to determine which activity to transition
	//**************************************************
	//* e n d  member variables
	//**************************************************


	//**************************************************
	//* Member methods
	//**************************************************
		
	/**
	 * Define the callback to get the Intent
	 */
	private void setActionCallback(IntentCallback oActiveCallback)
	{
			actionCallback = oActiveCallback;
	}


	/**
	 * Get the current request state of the user.
	 * 
	 * @return true if a request is currently being processed.
	 */
	boolean isRequestShowing()
	{
		//declare local variables
		boolean bResult = false;

		//initialize locals
		if (null != requestQueue && requestQueue.cancel())
		{
			// The check itself calls cancel() on the queue. True is recorded here only when a
			// queue exists and cancel() reported true. logOnChecked is set whatever the result.
			bResult = true;
		}
		
		//flag the activity as having been checked
		logOnChecked = true;
		
		//return true if either the flag or the result is set
		return logOnInProgress || bResult;
	}  // end method isRequestShowing

	
	/**
	 * Flag a request as being processed and show the cancelable request.
	 */
	private void beginLogOnRequest()
	{
		//flag the activity as being logged in
		logOnInProgress = true;

		//do not check again
		logOnChecked = false;
		
		//start request
		showCancelableRequest(new LogOnCancelListener(this)); 
	}  // end method beginLogOnRequest
	
	/**
     * Queue operations that need to happen after the file services are bound.
     */
	protected void N()
	{
	}  // end method N


	/**
	 * Start the log on with a message resource.
	 *
	 * @param nMessageId - the message resource
	 * @param bForce - is the reload forced?
	 * @param bUseScanReq - use the scan request? 
	 * @param oAction - action to be done if logon process is active 
	 */
	protected void startLogOn(final int nMessageId, final boolean bForce, final boolean bUseScanReq, IntentCallback oAction)
	{
		// Lite mode and search mode both default to true.
		startLogOnWithMessageId(nMessageId, bForce, bUseScanReq, true, true, oAction);
	}  // end method startLogOn


	/**
	 * Start the log on with a message resource.
	 *
	 * @param nMessageId - the message resource
	 * @param bForce - is the reload forced?
	 * @param bUseScanReq - use the scan request? 
	 * @param bLiteMode - lite mode?
	 * @param bSearchMode - search mode?
	 * @param oAction - action to be done if logon process is active 
	 */
	protected void startLogOnWithMessageId(final int nMessageId, final boolean bForce, final boolean bUseScanReq, 
				final boolean bLiteMode, final boolean bSearchMode, IntentCallback oAction)
	{
		Resources	oResources	= null;
		String		sMessage	= "";
		
		//get the resources
		oResources = this.getResources();
		if (null != oResources)
		{
			// An unknown resource id leaves the message empty; the log on still starts.
			try
			{
				//get the message
				sMessage = oResources.getString(nMessageId);
			}
			catch (Exception e)
			{
				//continue without a message
			}  // end try-catch
		}  // end if (null != oResources)
		
		startLogOnWithMessage(sMessage, bForce, bUseScanReq, bLiteMode, bSearchMode, oAction);
	}  // end method startLogOnWithMessageId
	


	/**
	 * Start the log on thread unless a dialog is showing.
	 *
	 * @param sMessage - the message
	 * @param bForce - is the reload forced?
	 * @param bUseScanReq - use the scan request? 
	 * @param bLiteMode - lite mode?
	 * @param bSearchMode - search mode?
	 * @param oAction - action to be done if logon process is active 
	 */
	protected void startLogOnWithMessage(String sMessage, final boolean bForce, final boolean bUseScanReq, 
				final boolean bLiteMode, final boolean bSearchMode, IntentCallback oAction)
	{
		// Nothing starts while devListDialog is showing or a log on is in progress, so a second
		// log on request during an active one is dropped. The log on thread runs as a daemon.
		Thread oStateThread				= null;
		
		//guard against an existing dialog
		if (!isDialogShowing() && !logOnInProgress)
		{
			//start a listener thread
			oStateThread = new LogOnThread(this, sMessage, bForce, bUseScanReq, bLiteMode, bSearchMode);

			//update the request message
			showRequesting();
			
			// run the thread in the background
			oStateThread.setDaemon(true);
			oStateThread.start();

			// The stored callback is handed to the request queue by the next requestListing call.
			setActionCallback(oAction);
		}
	}  // end method startLogOnWithMessage
	


	/**
	 * Request a listing for the location.
	 * 
	 * @param oDevice - the device item [nullable]
	 * @param sLocation - the location [nullable]
	 * @param sIp - the user id; empty for the current user [nullable]
	 * @param sPort - the default value for the stored value
	 * @param sPath - the path; the last cached path if empty [nullable]
	 */
	protected void requestListing(UserDevListDialog oDevice, String sLocation, String sIp, String sPort, String sPath)
	{
		// An empty path is replaced by the path of the last cached query for this user and
		// location; with no cache it stays as given. sPort is the fallback when no port value is
		// cached for the user id.
		List<FileQuery>	oCaches			= null;
		FileQuery						oLastCache	= null;
		
		//guard against null values
		if (null == sLocation || null == sIp)
		{
			// A null location or user id shows the failure toast and sends nothing.
			Toast.makeText(this, R.string.goto_fail_msg, Toast.LENGTH_LONG).show();

		}		
		else
		{
			//does the request queue exist already?
			if (null == requestQueue)
			{
				//create the list launcher
		    requestQueue = new FileListLauncher(getHandler(), this);
			}
		
			//is the userid empty?
			if (sIp.isEmpty())
			{
				// An empty user id means the current stored user.
				sIp = AppPrefs.getInstance().getUserId(); 
			}
			
			//is the path null or empty?
			if (null == sPath || sPath.isEmpty())
			{
  			//get the list of cached items
  			oCaches = ListCache.getInstance().getList(sIp, sLocation);
  			
  			//is the list null or empty?
  			if (null != oCaches && oCaches.size() > 0)
  			{
  				//get the last cache item
  				oLastCache = oCaches.get(oCaches.size() - 1);
  				
  				//get the location
  				sPath = oLastCache.getPath(); 
  			}  // end if (null != oCaches && oCaches.size() > 0)  			
			}

			
			//set the intent listened
			requestQueue.setIntentListener(actionCallback);

			//start the listing task
			if (requestQueue.startListing(sLocation, sIp, 
											      TextUtil.defaultIfEmpty(
											    	    AppPrefs.getInstance().getCacheValue(sIp), sPort
											    	    ), 
											      sPath, new LogOnResultRunnable(this, sLocation, oDevice)))
			{
				  //record that a request is in current
				  showRequesting();
			}  // end if (requestQueue.startListing(...))
		}  // end if-else (null == sLocation || null == sIp)
	}  // end method requestListing



	/**
	 * Show a logout confirmation dialog
	 */
	protected void showLogoutConfirm()
	{
		Resources resources = getResources();
		
    // 1500 is the code that onFetchProgress treats as the logout step.
    showAlertWithButtons(resources.getString(R.string.confirm), 
                         resources.getString(R.string.logout_confirm_msg),
                         1500, 
                         true,
                         resources.getString(R.string.yes),
                         resources.getString(R.string.no)); 
	}



	/**
     * Request that the program wait while the service shuts down.
     */
	protected void showLogOnDelay()
	{
	    onFetchProgress(1500);
	}  // end method showLogOnDelay
	


    /**
     * Stop the file service.
     */
	protected boolean stopFileService()
    {
		//declare local variables
		boolean	bResult	= false;
		
		//can the service be stopped?
		if (null != fileServiceIntent)
		{
	    	//stop the service
	    	bResult = stopService(fileServiceIntent);
		}
		
		//return true if the service stopped
		return bResult;
    }  // end method stopFileService
	


	/**
	 * Unset the flag that represents a request being processed.
	 *
	 */
	protected void finishLogOn()
	{
		// Cleared under syncLock, together with dismissing the request dialog.
		synchronized (syncLock)
		{
	  	logOnInProgress = false;
	  	
	  	//dismiss the dialog
	  	this.dismissRequestDialog();
		}
	}  // end method finishLogOn
	

			
	/**
	 * Check if a dialog is being shown.
	 *
	 * @return true if a dialog is showing, otherwise false.
	 */
	protected boolean  isDialogShowing()
	{
		return (null != devListDialog && devListDialog.isShowing());
	}  // end method isDialogShowing
	
    
	/**
	 * Updates the message in the request dialog to a 'Requesting...' message
	 */
	protected void showRequesting()
	{
		//declare local variables
		Resources	resources	= null;

		//get the resources from the view
		resources = this.getResources();
		if (null != resources)
		{
			setRequestMessage(resources.getString(R.string.requesting));
		}
		
		//flag the request
		beginLogOnRequest();
	}  // end method showRequesting

	
	/**
	 * Perform operations when the log on is canceled.
	 */
	protected void onLogOnCancel()
	{
    finishLogOn();
	}  // end method onLogOnCancel

	/**
	 * Define the callback object for getting the state of the request. 
	 * 
	 * @return the object that implements the CancelCallback method interface 
	 */
	protected  CancelCallback getActivityListener()
	{
		return activityListener;	
	}  // end method getActivityListener

	protected void onLogOnStep(int nMessage)
	{
		//do nothing by default
	}  // end method onLogOnStep

	/**
	 * Perform operations after a listing opened for the selected location.
	 */
	protected void onLogOnSuccess()
	{
		//do nothing by default
	}  // end method onLogOnSuccess

	/**
	 * A location picked in the device dialog: request its listing.
	 *
	 * @param oDevice - the device dialog
	 * @param sLocation - the device location (upload id; empty for the own phone)
	 * @param sIp - the user id
	 * @param sPort - the default value for the stored value
	 * @param sPath - the path
	 */
	void onSelected(UserDevListDialog oDevice, String sLocation, String sIp, String sPort, String sPath)
	{
		requestListing(oDevice, sLocation, sIp, sPort, sPath);
	}  // end method onSelected
	
	
	@Override
	protected final void onFetchProgress(int nMessage)
	{
		Thread oThread = null;
		
		// 1500 is the code that showLogOnDelay and showLogoutConfirm pass. It clears the login
		// state and stored credentials and saves them. It then binds the services and starts the
		// watchdog. Every code, 1500 included, is then forwarded to onLogOnStep.
		if (1500 == nMessage)
		{
				//initialize the logged in status
				if (!AppPrefs.getInstance().hasLockKey())
				{
	    		//has the user requested logout the limit?
	    		if (5 < AppPrefs.getInstance().getLogoutCount())
	    		{
	    			// With no lock key, counts up to 5 record another logout. Above 5, the count
	    			// is set to -2 instead; e.g. 6 becomes -2.
	    			AppPrefs.getInstance().setLogoutCount(-2);
	    		}
	    		else
	    		{
		    		//record a logout
		    		AppPrefs.getInstance().recordLogout(AppPrefs.getInstance().getUserId());
		    		}
		    	}
		    	
		    	AppPrefs.getInstance().setDebugFlag(false);
		      AppPrefs.getInstance().setLoggedIn(false);
		    	
		    	//set the user data
		    	AppPrefs.getInstance().setUserId("");
		        AppPrefs.getInstance().setPassword("");
		    	AppPrefs.getInstance().savePersonalInfo();
		    	
		    	//reset the dashboard message
		    	AppPrefs.getInstance().getNotifier().reset();
		    	
		    	//clear the current activity
		    	getApp().setCurrentActivity((Activity)null);
		    	
		    	//bind to the services 
		    	bindService(fileServiceIntent, fileServiceConnection, 0);
                // The file service is bound with flags 0, which does not create it, while the
                // background service uses BIND_AUTO_CREATE. fileServiceIntent must already have
                // been set in onCreate.
                bindService(new Intent(this,SFLBGService.class), bgServiceConnection, BIND_AUTO_CREATE);
		    	
		        oThread = new ServiceWatchdogThread(this);
		    	
		    	//set the message
		    	showRequestDialog(0L);

		    	// A daemon thread, so the watchdog does not keep the process alive.
		    	oThread.setDaemon(true);
		    	oThread.start();
		}  // end if (1500 == nMessage)
			
    //start the server on step
    onLogOnStep(nMessage);
	}  // end method onFetchProgress


	//**************************************************
	//* methods overriding the activity
	//**************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Created once, then reused by stopFileService and by the service binding in
		// onFetchProgress.
		super.onCreate(savedInstanceState);

		//is the file service intent null?
		if (null == fileServiceIntent)
		{
			//create the file service intent
			fileServiceIntent = new Intent(this, SFLFileSvrService.class);
		}
	}
	//**************************************************
	//* e n d  methods overriding the activity
	//**************************************************
}  // end class SFLBaseLogOnActivity

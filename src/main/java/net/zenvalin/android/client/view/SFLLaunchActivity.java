/*
 * Acts as an entry screen that finishes in onCreate itself. In onCreate, when the application's
 * resolveKeepAwake(true) returns false, a LaunchLoginRunnable is posted on the main-thread handler
 * before finishing. The OK button does a similar check, either posting LaunchLoginRedirect or
 * opening the received-message list. onDestroy and onSaveInstanceState both hand any pending
 * SessionPool to the shared registry.
 */
package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;

import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.clnt.command.CancellableRequest;

public class SFLLaunchActivity extends Activity {

	boolean launched = false;
	private CancellableRequest dataStore = null;
	private Object lock = new Object();
	private SessionPool pendingTask = null; 
	Handler handler = new Handler();
	boolean okPressed = false;

	public void onCloseBtnClick(View view) 
	{
		finish();
	}

    @SuppressLint("NewApi")
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    }
	   
    @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ZenvaLinApplication app = (ZenvaLinApplication) getApplication();
		app.refreshKeepAwake();
		
		// The runnable is posted with a 10 ms delay; finish() only schedules the close, so the
		// queued runnable still runs on the main thread.
		if (!app.resolveKeepAwake(true))
		{
			handler.postDelayed(new LaunchLoginRunnable(this), 10);
			finish();
			return;
		}
		
		finish();
	}
    
    @Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		if (null != pendingTask) {
			// The pool is trimmed to 1 and handed to the registry, and the field is cleared so it
			// is registered at most once by either hand-off path.
			pendingTask.trim(1);
			SessionPoolRegistry pollReg = SessionPoolRegistry.getInstance(); 
			pollReg.add(pendingTask);
			
			pendingTask = null;
		}
	}
	
	 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Returning false means no options menu is shown.
    	return false;
    }
    
    public void onOkBtnClick(View view)
    {
    	// A second tap only finishes, so the login or message screen is started at most once per
    	// instance.
    	if (okPressed) {
    		finish();
    		return;
    	}
    	
    	okPressed = true;
    	
		ZenvaLinApplication app = (ZenvaLinApplication) getApplication();
		if (!app.resolveKeepAwake(true))
		{
			handler.postDelayed(new LaunchLoginRedirect(this), 10);
		}
		else {
			// SINGLE_TOP reuses a message list already on top instead of adding a second one.
			Intent intent = new Intent(this, SFLRecvMsgListActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

		finish();
    }

    public void onSendFileBtnClick(View view)
    {

    }
    
    
    @Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		if (null != pendingTask) {
			pendingTask.trim(1);
			SessionPoolRegistry pollReg = SessionPoolRegistry.getInstance(); 
			pollReg.add(pendingTask);
			
			pendingTask = null;
		}		
	}

}

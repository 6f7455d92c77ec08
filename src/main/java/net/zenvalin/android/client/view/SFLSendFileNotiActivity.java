/*
 * Shows a send-file notice screen that reads the stored send-file notification text when it is
 * created and then closes itself. An empty or null text refreshes and checks the application's
 * keep-awake state, and posts a login launch only when that check returns false. Any other text
 * schedules a finish task. The OK button works in two steps: the first press opens either the
 * login redirect or the received-message list, then finishes; later presses only finish.
 * onSaveInstanceState and onDestroy hand the transfer pool to the registry the same way.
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
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;

public class SFLSendFileNotiActivity extends Activity {

	boolean sendFileEnabled = false;
	
	private CancellableRequest session = null;
	private Object sessionLock = new Object();
	private Object fileLock = new Object();

	private SessionPool transfer = null;

	private int state = 0;

	Handler handler = new Handler();
	/**
	 * Set on the first OK press, so every later press skips navigation and only finishes.
	 */
	boolean confirmed = false;

	public void onCloseBtnClick(View v) {
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println(">>>>>>>>SendFileNoti Called.............");
		String msg = AppPrefs.getInstance().readSendFileNoti(this, true);
		// A null or empty message means there is nothing to show, so the keep-awake path runs;
		// otherwise the finish task is posted 100 ms later.
		if(msg == null || msg.isEmpty()) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>SendFileNofi Msg : " + msg);
			ZenvaLinApplication app = (ZenvaLinApplication)getApplication();
			app.refreshKeepAwake();
			if(!app.resolveKeepAwake(true)) {
				// The task is posted on this activity's handler with a 10 ms delay; finish() is
				// called right after without waiting for it.
				handler.postDelayed(new LaunchLoginRunnable(this), 10);
				finish();
			}  else {
				finish();
			}
		} else {
			System.out.println(">>>>>>>>SendFileNoti finished.............");
			handler.postDelayed(new FinishActivityTask(this), 100);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (transfer != null) {
			// The pool is trimmed with argument 1 before it is registered. Clearing the field
			// afterwards means that onSaveInstanceState followed by onDestroy registers it only
			// once.
			transfer.trim(1);
			SessionPoolRegistry.getInstance().add(transfer);
			transfer = null;
		}
	}

	public void onOkBtnClick(View v) {
		if(confirmed) {
			finish();
		} else {
			// Set before any navigation, so a second tap while this screen is still closing cannot
			// start another one.
			confirmed = true;
			ZenvaLinApplication app = (ZenvaLinApplication)getApplication();
			if(!app.resolveKeepAwake(true)) {
				handler.postDelayed(new LaunchLoginRedirect(this), 10);
			}  else {
				Intent intentRegi = new Intent(this, SFLRecvMsgListActivity.class);
				// SINGLE_TOP reuses the message list if it is already on top of the task instead
				// of stacking a second copy.
				intentRegi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentRegi);
			}
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (transfer != null) {
			transfer.trim(1);
			SessionPoolRegistry.getInstance().add(transfer);
			transfer = null;
		}
	}

	public void onSendFileBtnClick(View v) {
		
	}
}

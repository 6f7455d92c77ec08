/*
 * Asks the user for an e-mail address and starts a background request that sends a PC download
 * link. Creation hides the action bar, inflates the layout and sets the main panel to 90% of the
 * screen width. It then fills the address field from the first device account whose name contains
 * '@'. Configuration changes repeat the width calculation so the panel follows rotation. The send
 * button checks the trimmed address, sets the requesting message, shows the base-class request
 * dialog and hands the address to PcDownLinkTask. The download-step and message callbacks are
 * empty, createRequest returns null and auto-binding is off.
 */
package net.zenvalin.android.client.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;

public class SFLSendPCDownLinkActivity extends SFLBaseActivity {

	String emailText = "";
	String requestText = "";

	boolean requesting2 = false;

	private CancellableRequest session = null;

	private Object lock = new Object();

	private EditText emailField = null;

	private boolean sending = false;

	public void onCloseBtnClick(View v) {
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The panel width is recomputed from the current display, e.g. a 1080-px-wide screen gives
		// 1080*9/10 = 972 px. Multiplying before dividing keeps integer precision, and the height
		// stays WRAP_CONTENT.
		LinearLayout mainlayout = (LinearLayout)findViewById(R.id.sendpcdownlink_mainlayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		// Display.getSize only exists from API 13, so older devices fall back to getWidth; the
		// NewApi suppression covers the newer call.
		if(Build.VERSION.SDK_INT < 13){ 
			mainlayout.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()*9/10, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			Point screen = new Point();	
			display.getSize(screen); 
			mainlayout.setLayoutParams(new LinearLayout.LayoutParams(screen.x*9/10, LinearLayout.LayoutParams.WRAP_CONTENT));
		} 
		super.onConfigurationChanged(newConfig);
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		getIntent();

		setContentView(R.layout.sendpcdownlink); // does setting the layout
		
		emailField = (EditText) findViewById(R.id.sendpcdownlink_emailaddr);
		LinearLayout mainlayout = (LinearLayout)findViewById(R.id.sendpcdownlink_mainlayout);
		TextView title = (TextView)findViewById(R.id.sendpcdownlink_title);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		// Uses the same 90% width rule as onConfigurationChanged, so the panel has the same size
		// at start and after rotation.
		if(Build.VERSION.SDK_INT < 13){ 
			mainlayout.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()*9/10, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			Point screen = new Point();	
			display.getSize(screen); 
			mainlayout.setLayoutParams(new LinearLayout.LayoutParams(screen.x*9/10, LinearLayout.LayoutParams.WRAP_CONTENT));
		} 

		// Prefill with the first account name that looks like an e-mail address
		try {
			// Any exception from the account lookup is swallowed, so the screen still opens and
			// the field keeps its layout content.
			AccountManager am = AccountManager.get(this);
			Account[] accounts = am.getAccounts();
			if ((accounts != null) && (accounts.length>0)) {
				for (Account account : accounts) {
					if(account.name.indexOf('@')>=0) {
						emailField.setText(account.name);
						break;
					}
				}
			}
		} catch (Exception e) {}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
	}

	public void onSendMailBtnClick(View v) {
		String emailAddr = "";
		if (emailField != null) {
			// Trimming means whitespace-only input counts as empty and shows the failure toast
			// instead of starting a request.
			emailAddr = emailField.getText().toString().trim();
		}
		if ((emailAddr != null) && !emailAddr.isEmpty()) {
			Resources res = getResources();
			if (res != null) {
				// The message is set before the dialog is shown. If resources are unavailable, the
				// dialog opens without it.
				setRequestMessage(res.getString(R.string.requesting));
			}
			showRequestDialog(0L);
			new PcDownLinkTask(this).execute(emailAddr);
		} else {
			Toast.makeText(this, R.string.zenvalin_pcdownlink_fail_emailaddr, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}	

	@Override
	public void onStepDone(int type, int step, DownloadManager mgr) {
		
	}

	@Override
	public void onStepError(int type, int step, DownloadManager mgr) {
		
	}

	@Override
	public void onStepResult(int type, int step, DownloadManager mgr) {
		
	}

    @Override
    public BackgroundTask createRequest() {
            return null;
    }

    @Override
    public boolean shouldAutoBind() {
            return false;
    }

    @Override
	public void onMessageReceived(String topic, String msg) {
		
	}
}

/*
 * Entry screen that either hands off to SFLLoginActivity or logs in automatically with the login
 * id and password held by the application. onCreate checks for a stored login id. Without one it
 * opens the login screen and finishes; with one, startLogin checks both values, shows a
 * cancellable request and starts a daemon LoginThread. onFetchStart then decides by op type
 * whether to open the login screen, just finish, or stay.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;

public class ZenvaLinActivity extends SFLBaseActivity {

	static boolean showSplash = true;

	CancellableRequest sessionHelper = null;
	Object lock = new Object();
	Handler uiHandler = new Handler();
	
	@Override
	public BackgroundTask createRequest() {
		return null;
	}

	@Override
	public void onStepResult(int aOpState, int aErrorCode,
			DownloadManager aManager) {
	}

	@Override
	public void onStepError(int aOpState, int aErrorCode,
			DownloadManager aManager) {
	}

	@Override
	public void onStepDone(int aOpState, int aErrorCode,
			DownloadManager aManager) {
	}

	@Override
	public void onMessageReceived(String aKey, String aDescription) {
	}

	@Override
	protected boolean allowsLockScreen() {
		return false;
	}

	@Override
	protected void onFetchStart(int aOpType) {

		switch (aOpType) {
		// Op type 2 reopens SFLLoginActivity and clears the activities above it, then finishes
		// this screen; type 1 only finishes, and other types leave it open.
		case 2:
			Intent i = new Intent(this, SFLLoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
			// exit activity
			this.finish();
			break;
		case 1:
			this.finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onFetchProgress(int aOpType) {
	}
	
	@Override
	protected void onFetchEnd(int aOpType) {
	}
	
	@Override
	protected void onFetchError(int aOpType) {
	}

	private void startLogin() {

		String alias = this.getApp().getLoginId();
		String password = this.getApp().getPassword();

		Resources res = this.getResources();

		// form check
		if (alias.isEmpty()) {

			// An empty stored id shows the invalid-id alert and starts nothing.
			this.showAlert(res.getString(R.string.fail),
					res.getString(R.string.invalidid_msg), Toast.LENGTH_SHORT,
					true);

		} else if (password == null || password.isEmpty()) {

			// A null or empty stored password shows the invalid-password alert instead, and no
			// thread starts.
			this.showAlert(res.getString(R.string.fail),
					res.getString(R.string.invalidpw_msg), Toast.LENGTH_SHORT,
					true);

		} else {

			// The cancellable request with a LoginCancelListener is shown before the thread
			// starts, so it is already up when LoginThread begins.
			this.beginCancelableRequest();

			Thread nt = new LoginThread(this, alias,
					password);

			// start the background thread
			nt.setDaemon(true);
			// The daemon flag is set before start, as Thread requires.
			nt.start();
		}
	}

	public void beginCancelableRequest() {

		super.showCancelableRequest(new LoginCancelListener(this));

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// change the content view
		this.setContentView(R.layout.main);

		ZenvaLinApplication app = this.getApp();

		// no cache found, just start the login screen
		if (app.getLoginId() == null
				|| app.getLoginId().length() == 0) {

			// startup the login screen
			Intent i = new Intent(this, SFLLoginActivity.class);
			// CLEAR_TOP reuses an existing SFLLoginActivity and removes anything above it;
			// finishing here keeps this entry screen out of the back stack.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
			// exit activity
			this.finish();

		} else {

			// log in with the cached account
			this.startLogin();

		}

	}

}

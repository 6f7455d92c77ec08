/*
 * Drives a password request in two calls on the UI thread: lookupLoginId takes the typed ID and
 * starts a UserInfoThread, and requestPassword takes the stored loginId with the typed email and
 * starts a RequestPWThread. Each call shows an alert instead when its input is empty, and
 * otherwise shows the base class's cancellable progress with a RequestPWCancelListener before
 * starting its daemon thread. The two buttons and the field watchers are same-package helpers
 * built with this activity. onFetchStart with id 1 closes the screen and with id 2 returns to the
 * login screen.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.clnt.command.CancellableRequest;

public class SFLRequestPWActivity extends SFLBaseActivity {

	/**
	 * Read by requestPassword as the ID to send; it starts null and no method in this class
	 * assigns it.
	 */
	String loginId = null;

	View reqPwBox = null;
	TextView emailText = null;
	EditText emailEdit = null;
	EditText idEdit = null;

	Button loginIdButton = null;
	Button reqPwButton = null;
	private RequestPWIdWatcher idWatcher = new RequestPWIdWatcher(this);
	private RequestPWEmailWatcher emailWatcher = new RequestPWEmailWatcher(this);

	Object lock = new Object();
	CancellableRequest request = null;
	Handler handler = new Handler();

	@Override
	protected boolean allowsLockScreen()
	{
		return false;
	}

	/**
	 * Only an empty ID is rejected here; any non-empty text is passed to the lookup thread.
	 */
	final void lookupLoginId()
	{
		String userId = "";
		Resources res = getResources();

		userId = idEdit.getText().toString();

		if (userId.isEmpty())
		{
			showAlert(res.getString(R.string.fail), res.getString(R.string.invalidid_msg), 0, true);
		}
		else
		{
			prepareRequest();
			Thread t = new UserInfoThread(this, userId);
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * The email is checked before the ID, so with both missing only the email alert shows. loginId
	 * must be non-null by the time this runs, since isEmpty is called on it.
	 */
	final void requestPassword()
	{
		String userId = this.loginId;
		String email = "";
		Resources res = getResources();

		email = emailEdit.getText().toString();

		if (email.isEmpty())
		{
			showAlert(res.getString(R.string.fail), res.getString(R.string.invalidemail_msg), 0, true);
		}
		else if (userId.isEmpty())
		{
			showAlert(res.getString(R.string.fail), res.getString(R.string.invalidid_msg), 0, true);
		}
		else
		{
			// Progress is shown first so it is visible before the worker thread starts; the daemon
			// flag keeps the thread from holding the JVM open.
			prepareRequest();
			Thread t = new RequestPWThread(this, userId, email);
			t.setDaemon(true);
			t.start();
		}
	}

	@Override
	protected void onFetchStart(int id) {
		// Other ids do nothing; id 2 uses FLAG_ACTIVITY_CLEAR_TOP to bring an existing login
		// activity forward and drop what sits above it.
		if (1 == id)
		{
			finish();
		}
		else if (2 == id)
		{
			Intent intent = new Intent(this, SFLLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	protected void onFetchProgress(int id) {
	}

	@Override
	protected void onFetchEnd(int id) {
	}

	@Override
	protected void onFetchError(int id) {
	}

	@Override
	public BackgroundTask createRequest() {
		return null;
	}

	@Override
	public void onStepResult(int taskType, int index, DownloadManager manager) {
	}

	@Override
	public void onStepError(int taskType, int errorCode, DownloadManager manager) {
	}

	@Override
	public void onStepDone(int taskType, int doneAll, DownloadManager manager) {
	}

	@Override
	public void onMessageReceived(String message, String from) {
	}

	public void prepareRequest() {
		super.showCancelableRequest(new RequestPWCancelListener(this));
	}

	public void onCloseBtnClick(View v)
	{
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onFetchDone();
		setContentView(R.layout.sflrequestpw);

		emailText = (TextView)findViewById(R.id.sflrequestpw_email);
		reqPwBox = (View)findViewById(R.id.sflrequestpw_reqpwbox);
		emailEdit = (EditText)findViewById(R.id.sflrequestpw_emailedit);
		idEdit = (EditText)findViewById(R.id.sflrequestpw_idedit);

		loginIdButton = (Button)findViewById(R.id.sflrequestpw_loginidbtn);
		reqPwButton = (Button)findViewById(R.id.sflrequestpw_reqpwbtn);

		// The ID box and the email box each get their own watcher object.
		emailEdit.addTextChangedListener(emailWatcher);
		idEdit.addTextChangedListener(idWatcher);

		loginIdButton.setOnClickListener(new RequestPWEmailClick(this));
		reqPwButton.setOnClickListener(new RequestPWSubmitClick(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		return false;
	}

	public void onGoBackBtnClick(View v)
	{
		finish();
	}

	@Override
	public boolean shouldAutoBind() {
		return false;
	}

}

/*
 * Collects a new account's name, email, login ID, password with confirmation and a terms checkbox,
 * checks them on the UI thread and, once all pass, starts a background registration. Click and
 * text-change handling is delegated to same-package helper objects built with this activity. A
 * passing form first shows the base class's cancellable progress with a
 * RegistrationCancelListener, then starts a daemon RegistrationThread with the ID, password, name
 * and email. onFetchStart routes later outcomes: id 1 closes the screen and id 2 returns to the
 * login screen.
 */
package net.zenvalin.android.client.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.clnt.command.CancellableRequest;

public class SFLRegistrationActivity extends SFLBaseActivity
{
	EditText nameEdit = null;
	EditText emailEdit = null;
	EditText idEdit = null;
	EditText pwEdit = null;
	EditText pwConfirmEdit = null;
	private CheckBox termsCheck = null;
	private TextView termsText = null;

	Button registerButton = null;
	/**
	 * One watcher instance is shared by all five text fields, attached in onCreate.
	 */
	private RegistrationFieldWatcher textWatcher = new RegistrationFieldWatcher(this);

	Object lock = new Object();
	CancellableRequest request = null;
	Handler handler = new Handler();

	@Override
	protected boolean allowsLockScreen()
	{
		return false;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which is shown as an alert: name,
	 * email, ID of at least 3 characters, ID characters, password of at least 6 characters,
	 * password characters, confirmation match, terms box. The allowed characters are ASCII
	 * letters, digits and the listed punctuation; the message shows that punctuation without the
	 * regex escapes for the brackets. For example an ID of "ab" fails the length check first, and
	 * "a b" passes length but fails the character check because a space is not allowed.
	 */
	final void validateAndRegister()
	{
		String userId = "";
		String passWd = "";
		String nickNm = "";
		String emailAddr = "";
		String pwConfirm = "";
		Resources res = getResources();

		userId = idEdit.getText().toString();
		passWd = pwEdit.getText().toString();
		nickNm = nameEdit.getText().toString();
		emailAddr = emailEdit.getText().toString();
		pwConfirm = pwConfirmEdit.getText().toString();

		if (nickNm.isEmpty())
		{
			showAlert(res.getString(R.string.fail), res.getString(R.string.invalidname_msg), 0, true);
		}
		else if (emailAddr.isEmpty())
		{
			showAlert(res.getString(R.string.fail), res.getString(R.string.invalidemail_msg), 0, true);
		}
		else if (userId.length() < 3)
		{
			showAlert(res.getString(R.string.fail), res.getString(R.string.invalidid_minchar_msg), 0, true);
		}
		else if (!userId.matches("[a-zA-Z0-9" + "!\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~" + "]+"))
		{
			showAlert(res.getString(R.string.fail),
					res.getString(R.string.valid_id_char_msg_f, "!\"#$%&'()*+,-./:;<=>?@[]^_`{|}~"), 0, true);
		}
		else if (passWd.length() < 6)
		{
			showAlert(res.getString(R.string.fail), res.getString(R.string.invalidpw_minchar_msg), 0, true);
		}
		else if (!passWd.matches("[a-zA-Z0-9" + "!\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~" + "]+"))
		{
			showAlert(res.getString(R.string.fail),
					res.getString(R.string.valid_pw_char_msg_f, "!\"#$%&'()*+,-./:;<=>?@[]^_`{|}~"), 0, true);
		}
		else if (!passWd.equals(pwConfirm))
		{
			showAlert(res.getString(R.string.fail), res.getString(R.string.pwconfirm_fail_msg), 0, true);
		}
		else if (!this.termsCheck.isChecked())
		{
			showAlert(res.getString(R.string.notify), res.getString(R.string.zenvalin_terms_check_msg), 0, true);
		}
		else
		{
			// The cancellable progress is shown before the worker starts, so it is already visible
			// when the thread begins.
			prepareRequest();
			Thread t = new RegistrationThread(this, userId, passWd, nickNm, emailAddr);
			// As a daemon, the thread does not keep the JVM from exiting.
			t.setDaemon(true);
			t.start();
		}
	}

	@Override
	protected void onFetchStart(int id) {
		// Other ids are ignored. For id 2, FLAG_ACTIVITY_CLEAR_TOP brings an existing login
		// activity in the task forward and removes the activities above it, this one included.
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
		super.showCancelableRequest(new RegistrationCancelListener(this));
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
		setContentView(R.layout.sflregistration);
		nameEdit = (EditText)findViewById(R.id.sflregistration_nameedit);
		emailEdit = (EditText)findViewById(R.id.sflregistration_emailedit);
		idEdit = (EditText)findViewById(R.id.sflregistration_idedit);
		pwEdit = (EditText)findViewById(R.id.sflregistration_pwedit);
		pwConfirmEdit = (EditText)findViewById(R.id.sflregistration_pwconfirmedit);
		termsCheck = (CheckBox)findViewById(R.id.sflregistration_sfilelinktermscheck);
		termsText = (TextView)findViewById(R.id.sflregistration_sfilelinktermstext);

		registerButton = (Button)findViewById(R.id.sflregistration_registrationbtn);

		nameEdit.addTextChangedListener(textWatcher);
		emailEdit.addTextChangedListener(textWatcher);
		idEdit.addTextChangedListener(textWatcher);
		pwEdit.addTextChangedListener(textWatcher);
		pwConfirmEdit.addTextChangedListener(textWatcher);

		// The terms text is HTML; LinkMovementMethod makes its links respond to taps.
		termsText.setText(Html.fromHtml(getResources().getString(R.string.zenvalin_terms_msg_html)));
		termsText.setMovementMethod(LinkMovementMethod.getInstance());

		registerButton.setOnClickListener(new RegistrationSubmitClick(this));

		// Prefills the email with the first device account whose name contains '@'; any exception
		// from account access is swallowed and leaves the field as it was.
		try{
			AccountManager manager = AccountManager.get(this);
			Account[] accounts = manager.getAccounts();
			if (null != accounts && accounts.length > 0) {
				for (Account account : accounts) {
					if (account.name.indexOf('@') >= 0) {
						emailEdit.setText(account.name);
						break;
					}
				}
			}
		} catch(Exception e) {
		}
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

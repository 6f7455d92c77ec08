/*
 * Shows a message page in a WebView loaded from the stored alternate address, and lets the user
 * close it. onCreate attaches an UrgentMsgWebViewClient, enables JavaScript, turns off built-in
 * zoom, clears the cache and then loads the page. The close button either returns to
 * SFLLoginActivity with an EXIT command or simply finishes, depending on a stored setting.
 * onDestroy reads the no-more checkbox. The step and message callbacks are left empty here.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;

public class SFLUrgentMsgActivity extends SFLBaseActivity {

	private WebView webView = null;

	@Override
	public boolean shouldAutoBind() {
		return false;
	}
	
	@Override
	public BackgroundTask createRequest() {
		return null;
	}

	@Override
	public void onStepResult(int aOpState, int aErrorCode, DownloadManager aManager) {
	}

	@Override
	public void onStepError(int aOpState, int aErrorCode, DownloadManager aManager) {
	}

	@Override
	public void onStepDone(int aOpState, int aErrorCode, DownloadManager aManager) {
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
		// Only op type 1 closes this screen; every other type leaves it open.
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

	public void onCloseBtnClick(View v) {

		// The stored main server name is compared with the literal ExitAfterUrgentMessage ignoring
		// case, so a lowercase spelling of it also takes the login branch.
		if ("ExitAfterUrgentMessage".compareToIgnoreCase(AppPrefs.getInstance()
				.getMainServerName()) == 0) {

			Intent i = new Intent(this, SFLLoginActivity.class);
			// CLEAR_TOP removes the activities above an existing SFLLoginActivity, and that
			// activity then receives the CMD extra.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("CMD", "EXIT"); // send the exit command to start
			// with login
			startActivity(i);
		} else {

			// just quit
			this.finish();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getResources();

		this.onFetchDone();

		super.setContentView(R.layout.sflurgentmsg);

		// create the input handler of webview
		this.webView = (WebView) this
				.findViewById(R.id.sflurgentmsg_msgwebview);

		// The client must be set before loadUrl so that it sees the first page load.
		WebViewClient webClient = new UrgentMsgWebViewClient(this);

		// attach the web client
		this.webView.setWebViewClient(webClient);

		// get the settings
		WebSettings webSettings = this.webView.getSettings();

		// enable javascript
		webSettings.setJavaScriptEnabled(true);

		// disable the build in zoom
		webSettings.setBuiltInZoomControls(false);

		// clear the cache before use it
		this.webView.clearCache(true);

		// load the url
		this.webView.loadUrl(TextUtil.nonNullOrDefault(AppPrefs.getInstance()
				.getAltAddress(), "", false));

		AppPrefs.getInstance().addDispMsgId((String)null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// The checkbox is looked up after super.onDestroy; if the layout has no such view the
		// lookup gives null and no preference is changed.
		CheckBox noMore = (CheckBox)this.findViewById(R.id.sflurgentmsg_nomorecheck);
		
		if (noMore != null && noMore.isChecked()) {
			AppPrefs.getInstance().setIgnoreUrgentMsgId((String) null);
		}
		
	}

	public void onGoBackBtnClick(View v) {

		this.finish();

	}

	@Override
	public void onStop() {

		super.onStop();

	}

}

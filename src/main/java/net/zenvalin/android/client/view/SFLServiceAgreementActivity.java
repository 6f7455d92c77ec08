/*
 * Shows the service terms and the privacy policy in two WebViews, and opens registration only
 * after the user ticks both consent checkboxes. onCreate calls onFetchDone before the layout
 * exists. It then binds the views and gives each WebView its own client, with JavaScript enabled,
 * no zoom controls and a cleared cache before loading its page. onFetchStart reacts to source code
 * 1 by finishing and to code 2 by returning to login; other codes do nothing. The agree button
 * checks the terms box first and then the policy box, and shows a notice for the first one that is
 * unticked.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;

public class SFLServiceAgreementActivity extends SFLBaseActivity {

	private WebView serviceTermsView = null;
	private WebView privacyPolicyView = null;
	private CheckBox serviceTermsCheck = null;
	private CheckBox privacyPolicyCheck = null;

	Object lock = new Object();
	CancellableRequest session = null;
	Handler handler = new Handler();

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

	@Override
	protected boolean allowsLockScreen() {
		return false;
	}

	@Override
	protected void onFetchStart(int from) {
		
		// Only codes 1 and 2 are handled; any other value leaves the screen as it is.
		if (1==from) {
			finish();
		} else if (2==from) {
			Intent i = new Intent(this, SFLLoginActivity.class);
			// CLEAR_TOP finishes any activities above an existing login screen in the task and
			// brings that screen forward instead of adding a new one.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}

	@Override
	protected void onFetchProgress(int from) {
	}

	@Override
	protected void onFetchEnd(int from) {
	}

	@Override
	protected void onFetchError(int from) {
	}

	public void onAgreeBtnClick(View v) {
		Resources res = getResources();
		// The checks run in order and show only one alert, so with both boxes unticked the user
		// sees the service-terms message first.
		if(!serviceTermsCheck.isChecked()) {
			String title = res.getString(R.string.notify);
			String msg = res.getString(R.string.service_terms_chk_msg);
			showAlert(title, msg, 0, true);
		} else if(!privacyPolicyCheck.isChecked()) {
			String title = res.getString(R.string.notify);
			String msg = res.getString(R.string.privacy_policy_chk_msg);
			showAlert(title, msg, 0, true);
		} else {
			// SINGLE_TOP stops a repeated tap from stacking a second registration screen when one
			// is already on top.
			Intent intentRegi = new Intent(this, SFLRegistrationActivity.class);
			intentRegi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intentRegi);
		}
	}

	public void onCloseBtnClick(View v) {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This runs before setContentView, so nothing it triggers can use this layout's views yet.
		onFetchDone();

		setContentView(R.layout.serviceagreement);
		serviceTermsView = (WebView)findViewById(R.id.serviceagreement_serviceterms);
		privacyPolicyView = (WebView)findViewById(R.id.serviceagreement_privacypolicy);
		serviceTermsCheck = (CheckBox)findViewById(R.id.serviceagreement_serviceconditionscheck);
		privacyPolicyCheck = (CheckBox)findViewById(R.id.serviceagreement_privacypolicycheck);

		serviceTermsView.setWebViewClient(new ServiceAgreementWebClient(this));
		WebSettings setting = serviceTermsView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setBuiltInZoomControls(false);
		// Passing true also removes cached files on disk, so both pages are fetched again each
		// time the screen is created.
		serviceTermsView.clearCache(true);
		serviceTermsView.loadUrl("https://vendor.example/terms/service_conditions.ko.html");
		
		// A separate client instance is made for each WebView instead of sharing one between them.
		privacyPolicyView.setWebViewClient(new ServiceAgreementWebClient(this));
		setting = privacyPolicyView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setBuiltInZoomControls(false);
		privacyPolicyView.clearCache(true);
		privacyPolicyView.loadUrl("https://vendor.example/terms/privacy_policy.ko.html");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onGoBackBtnClick(View v) {
		finish();
	}
}

package net.zenvalin.android.client.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the terms screen: links open in the same web view.
 */
class ServiceAgreementWebClient extends WebViewClient {
    final SFLServiceAgreementActivity activity;

    ServiceAgreementWebClient(SFLServiceAgreementActivity parent) {
        activity = parent;
    }

    // load the url in the same web view
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}

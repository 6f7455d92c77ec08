package net.zenvalin.android.client.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that opens links inside the urgent message web view.
 */
class UrgentMsgWebViewClient extends WebViewClient {
    final SFLUrgentMsgActivity activity;

    /**
     * Creates instance of UrgentMsgWebViewClient.
     * @param parent SFLUrgentMsgActivity instance.
     */
    UrgentMsgWebViewClient(SFLUrgentMsgActivity parent){
        activity = parent;

    }

    //load the url in the same web view
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView the load was handled here, so no other app is asked to
        // open the link.
        view.loadUrl(url);
        return true;
    }
}

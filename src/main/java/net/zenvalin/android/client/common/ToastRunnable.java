/*
 * Shows a long toast for a string resource on the host's application context, reusing one Toast
 * across runs.
 */
package net.zenvalin.android.client.common;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final LocalProxyServer host;
    int     messageId   = 0;
    public ToastRunnable(LocalProxyServer context, int messageId) {
        host = context;
        this.messageId = messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    Toast toast = null;
    @Override
    public void run() {
        // A non-positive message id or a missing app context shows nothing. Otherwise any toast
        // still showing is cancelled and the same instance is shown again with the new text.
        if (messageId > 0) {
            if (toast != null) toast.cancel();
            if (host.appContext != null) {
                if (toast == null) {
                    toast = Toast.makeText(host.appContext, messageId, Toast.LENGTH_LONG);
                } else {
                    toast.setText(messageId);
                }
                
                if (toast != null) toast.show();
            }
        }
    }
}

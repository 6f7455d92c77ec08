/*
 * When the request dialog is cancelled, marks the activity as needing a refresh and then asks it
 * to dismiss the request dialog.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
    final SFLBaseExplorerActivity activity;
    
    CancelListener(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    @Override
    public void onCancel(DialogInterface arg0) {
        activity.pendingRefresh = true;
        
        activity.dismissRequestDialog();
    }
}

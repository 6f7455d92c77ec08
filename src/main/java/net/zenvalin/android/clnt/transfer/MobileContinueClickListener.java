/*
 * Click handler for the left (ok) button of the mobile-network dialog. It behaves like
 * MobileCancelClickListener except that it sets pausedFlag to true.
 */
package net.zenvalin.android.clnt.transfer;

import android.view.View;

import net.zenvalin.android.client.common.CommonInputDialog;

class MobileContinueClickListener
        implements android.view.View.OnClickListener {
    final MobileNetworkRunnable owner;
    private final CommonInputDialog dialog;

    MobileContinueClickListener(MobileNetworkRunnable runnable, CommonInputDialog dialog) {
        owner = runnable;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        owner.owner.resumable = true ;
        // This value is the only difference from the cancel handler, so the two buttons are told
        // apart by pausedFlag.
        owner.owner.pausedFlag = true ;
        // pendingWait is cleared under the same lock used for notify.
        synchronized (owner.owner.monitor) {
            owner.owner.pendingWait = false ;
            owner.owner.monitor.notify();
        }
    }
}

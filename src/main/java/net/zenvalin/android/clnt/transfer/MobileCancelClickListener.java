/*
 * Click handler for the right (cancel) button of the mobile-network dialog. It dismisses the
 * dialog, marks the transfer resumable with pausedFlag false, and wakes the worker waiting on
 * monitor.
 */
package net.zenvalin.android.clnt.transfer;

import android.view.View;

import net.zenvalin.android.client.common.CommonInputDialog;

class MobileCancelClickListener
        implements android.view.View.OnClickListener {
    final MobileNetworkRunnable owner;
    private final CommonInputDialog dialog;

    MobileCancelClickListener(MobileNetworkRunnable runnable, CommonInputDialog dialog) {
        owner = runnable;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // resumable true makes DismissListener skip its postStatus(false) call.
        owner.owner.resumable = true ;
        owner.owner.pausedFlag = false ;
        // pendingWait is cleared under monitor before notify, so the waiting worker sees the
        // change.
        synchronized (owner.owner.monitor) {
            owner.owner.pendingWait = false ;
            owner.owner.monitor.notify();
        }
    }
}

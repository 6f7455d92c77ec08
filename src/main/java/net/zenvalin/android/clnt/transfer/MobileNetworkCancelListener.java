/*
 * Cancel button of the mobile-network warning: closes the dialog, records a refusal and wakes the
 * thread blocked on the host's waitLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.view.View;

import net.zenvalin.android.client.common.CommonInputDialog;

class MobileNetworkCancelListener implements View.OnClickListener {
    MobileNetworkCancelListener(MobileNetworkWarningRunnable owner, CommonInputDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        // responded is set first so the dismiss listener that fires on dismiss can tell the user
        // answered; allowMobile false refuses mobile data.
        this.owner.host.responded = true;
        this.owner.host.allowMobile = false;
        synchronized (this.owner.host.waitLock) {
            MobileNetworkWarningRunnable mobileNetworkWarningRunnable = this.owner;
            mobileNetworkWarningRunnable.host.waitFlag = false;
            mobileNetworkWarningRunnable.host.waitLock.notify();
        }
    }

    final MobileNetworkWarningRunnable owner;
    private final CommonInputDialog dialog;
}

/*
 * Adapts the activity's logOnChecked flag to CancelCallback: isCancelled3 reads that flag afresh
 * on each call, and clearCancel leaves it unchanged.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

class LogOnFlagCallback implements CancelCallback {
    final SFLBaseLogOnActivity activity;

    LogOnFlagCallback(SFLBaseLogOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isCancelled3() {
        return activity.logOnChecked;
    }

    @Override
    public void clearCancel() {
    }
}

/*
 * Adapts SFLPickUserActivity to CancelCallback: isCancelled3 reads the activity's pending flag
 * live, and clearCancel leaves that flag unchanged.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

/**
 * reports whether the pick user request was cancelled
 */
class ActivityCallbackImpl implements CancelCallback {

    ActivityCallbackImpl(SFLPickUserActivity act) {
        activity = act;
    }


    @Override
    public boolean isCancelled3() {
        return activity.pending;
    }

    @Override
    public void clearCancel() {

    }

    final SFLPickUserActivity activity;
}

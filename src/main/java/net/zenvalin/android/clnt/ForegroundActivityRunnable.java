/*
 * Runnable posted to the application's main handler that re-applies the keep-screen state, by
 * passing the current activity to refreshActivity.
 */
package net.zenvalin.android.clnt;

import android.app.Activity;

class ForegroundActivityRunnable implements Runnable {
    final ZenvaLinApplication owner;

    ForegroundActivityRunnable(ZenvaLinApplication owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Activity instance = owner.getCurrentActivity();
        owner.refreshActivity(instance);
    }
}

/*
 * Releases the wake lock of a boot broadcast after a delay. SFLBootBroadcastReceiver posts this
 * Runnable through a Handler, and run later hands the stored intent to completeWakefulIntent.
 */
package net.zenvalin.android.clnt.receiver;

import android.content.Intent;

class BootIntentTask implements Runnable {

    //--------------------------------------------------------------------------------------------------------------
    final SFLBootBroadcastReceiver receiver;
    Intent intent = null;

    //--------------------------------------------------------------------------------------------------------------
    BootIntentTask(SFLBootBroadcastReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    //--------------------------------------------------------------------------------------------------------------
    @Override
    public void run() {
        // A null intent skips the release. Otherwise the lock taken when the wakeful broadcast
        // arrived is given back here, after the delay chosen by the poster.
        if (intent != null) {
            SFLBootBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}

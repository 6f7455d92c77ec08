/*
 * Releases the wake lock of a GCM broadcast after a delay. SFLGCMBroadcastReceiver posts this
 * Runnable through a Handler for wakeup: messages, and run later hands the intent to
 * completeWakefulIntent.
 */
package net.zenvalin.android.clnt.receiver;

import android.content.Intent;

class GcmIntentTask implements Runnable {

    //--------------------------------------------------------------------------------------------------------------
    final SFLGCMBroadcastReceiver receiver;
    Intent intent = null;

    //--------------------------------------------------------------------------------------------------------------
    GcmIntentTask(SFLGCMBroadcastReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    //--------------------------------------------------------------------------------------------------------------
    @Override
    public void run() {
        // A null intent skips the release. Otherwise the lock taken when the wakeful broadcast
        // arrived is given back here, after the delay chosen by the poster.
        if (intent != null) {
            SFLGCMBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}

/*
 * Releases the wake lock of an alarm broadcast after a delay. SFLAlarmBroadcastReceiver posts this
 * Runnable through a Handler, and run later hands the stored intent to completeWakefulIntent.
 */
package net.zenvalin.android.clnt.receiver;

import android.content.Intent;

class AlarmIntentTask implements Runnable {

    //--------------------------------------------------------------------------------------------------------------
    final SFLAlarmBroadcastReceiver receiver;
    Intent intent = null;

    //--------------------------------------------------------------------------------------------------------------
    AlarmIntentTask(SFLAlarmBroadcastReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    //--------------------------------------------------------------------------------------------------------------
    @Override
    public void run() {
        // A null intent skips the release. Otherwise the lock taken when the wakeful broadcast
        // arrived is given back here, after the delay chosen by the poster.
        if (intent != null) {
            SFLAlarmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}

/*
 * Handles alarm broadcasts that carry a wakeup: command by starting SFLFileSvrService with an
 * alarm wake type. A posted AlarmIntentTask releases the broadcast's wake lock three seconds
 * later. If the command does not match or the post fails, the finally block releases the lock at
 * once. The result code is set to RESULT_OK on every path.
 */
package net.zenvalin.android.clnt.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.zenvalin.android.clnt.service.SFLFileSvrService;

/**
 * BroadcastReceiver to handle wake up requests
 */
public class SFLAlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    //--------------------------------------------------------------------------------------------------------------
    Handler handler = new Handler();

    //--------------------------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (context == null || intent == null) {
                setResultCode(Activity.RESULT_OK);
                return;
            }

            String command = intent.getStringExtra("SFLCOMMAND");
            // Matching ignores case, so WAKEUP: also starts the service. A missing or different
            // command returns here, and finally releases the lock.
            if (command == null || command.compareToIgnoreCase("wakeup:") != 0) {
                return;
            }

            Intent fileSvrIntent = new Intent(context, SFLFileSvrService.class);
            fileSvrIntent.putExtra("WAKETYPE", "alarm");
            context.startService(fileSvrIntent);

            // Release the wake lock after giving the service time to start
            try {
                handler.postDelayed(new AlarmIntentTask(this,intent), 3000L);
                // Clearing the local intent hands the release to the posted task, so finally does
                // not release the lock before the service has had time to start.
                intent = null;
            }
            catch (Exception e) {}
        }
        finally {
            if (intent != null) {
                completeWakefulIntent(intent);
            }
            setResultCode(Activity.RESULT_OK);
        }



    }
}

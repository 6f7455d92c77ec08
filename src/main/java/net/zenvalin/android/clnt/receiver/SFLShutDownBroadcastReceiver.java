/*
 * On shutdown broadcasts, starts SFLGCMIntentService with a shutdown: command through the
 * application context. It then posts a ShutDownIntentTask three seconds later and calls AppPrefs
 * checkAppRunning. If anything before the post fails, finally completes the wakeful intent at
 * once. The result code is set to RESULT_OK on every path.
 */
package net.zenvalin.android.clnt.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.service.SFLGCMIntentService;

/**
 * BroadcastReceiver to handle system shutdown signal
 */
public class SFLShutDownBroadcastReceiver extends WakefulBroadcastReceiver {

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

            // SFLGCMIntentService handles the shutdown command
            Intent bootIntent = new Intent(context.getApplicationContext(), SFLGCMIntentService.class);
            bootIntent.putExtra("SFLCOMMAND", "shutdown:");
            context.getApplicationContext().startService(bootIntent);
            try {
                handler.postDelayed(new ShutDownIntentTask(this,intent), 3000L);
                // Once the task is posted, the local intent is cleared so finally does not
                // complete it. The intent stays with the posted ShutDownIntentTask instead.
                intent = null;
                // An exception thrown here is swallowed, and because intent is already null,
                // finally only sets the result code.
                AppPrefs.getInstance().checkAppRunning(context, true);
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

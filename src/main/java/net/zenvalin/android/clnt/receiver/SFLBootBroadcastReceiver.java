/*
 * On boot broadcasts, sends a boot: command to SFLGCMIntentService through the application
 * context. It then posts a BootIntentTask that releases the wake lock three seconds later, and
 * calls AppPrefs checkAppRunning. Any failure before the post leaves the intent set, so finally
 * releases the lock immediately. The result code is set to RESULT_OK on every path.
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
 * BroadcastReceiver to handle system boot up signal
 */
public class SFLBootBroadcastReceiver extends WakefulBroadcastReceiver {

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

            // SFLGCMIntentService handles the boot command
            Intent bootIntent = new Intent(context.getApplicationContext(), SFLGCMIntentService.class);
            bootIntent.putExtra("SFLCOMMAND", "boot:");
            context.getApplicationContext().startService(bootIntent);
            try {
                handler.postDelayed(new BootIntentTask(this,intent), 3000L);
                // Nulling the local intent moves the release to BootIntentTask. If checkAppRunning
                // then throws, the exception is swallowed and finally skips the release, which is
                // left to the posted task.
                intent = null;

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

/*
 * Receives GCM broadcasts and acts on the message extra of ordinary messages. wakeup: starts
 * SFLFileSvrService and defers the wake lock release by three seconds through GcmIntentTask.
 * updatemsg: redirects the same intent to SFLGCMIntentService with startWakefulService, which
 * takes over its wake lock. Send-error and deleted notices go only to logMessage, which does
 * nothing. Whenever the intent was not handed on, finally releases it and the result code is set
 * to RESULT_OK.
 */
package net.zenvalin.android.clnt.receiver;

import app.archive.TextUtil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.zenvalin.android.clnt.service.SFLFileSvrService;
import net.zenvalin.android.clnt.service.SFLGCMIntentService;

/**
 * BroadcastReceiver to handle GCM command messages
 */
public class SFLGCMBroadcastReceiver extends WakefulBroadcastReceiver {

    //--------------------------------------------------------------------------------------------------------------
    Handler handler = new Handler();

    //--------------------------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a context nothing can be processed. A non-null intent may still hold a wake
        // lock, so it is released before returning.
        if (context == null || intent == null) {
            if (intent != null) {
                completeWakefulIntent(intent);
            }
            setResultCode(Activity.RESULT_OK);
            return;
        }
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            String logMsg = null;
            // An empty extras bundle skips all handling. The intent then reaches finally and its
            // lock is released.
            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    logMsg = "Send error: " + extras.toString();
                    logMessage(context, logMsg);
                }
                else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    logMessage(context,"Deleted messages on server: " + extras.toString());
                }
                else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                    logMsg = TextUtil.nonNullOrDefault(extras.getString("message"), "", true);
                    String cmdMsg = logMsg;
                    logMessage(context,"Received: " + cmdMsg);

                    // Commands are compared ignoring case, so Wakeup: matches too. Any other text,
                    // including an empty one, falls through, and the lock is released in finally.
                    if (cmdMsg.compareToIgnoreCase("wakeup:") == 0) {
                        System.out.println("############ WAKUP MSG");
                        context.startService(new Intent(context, SFLFileSvrService.class));
                        try {
                            handler.postDelayed(new GcmIntentTask(this,intent), 3000L);
                            // Nulling the local intent leaves the release to GcmIntentTask. If
                            // postDelayed throws, the intent stays set and finally releases it
                            // right away.
                            intent = null;
                        }
                        catch (Exception e) {}
                    }
                    else if (cmdMsg.compareToIgnoreCase("updatemsg:") == 0) {
                        System.out.println("$$$$$$$$$$$$$$$ UPDATEMSG");
                        // The received intent itself is retargeted at SFLGCMIntentService, so the
                        // service gets the original GCM extras.
                        ComponentName comp = new ComponentName(context.getPackageName(), SFLGCMIntentService.class.getName());
                        // Start the service, keeping the device awake while it is launching.
                        startWakefulService(context, (intent.setComponent(comp)));
                        // startWakefulService now holds the wake lock on this intent, so finally
                        // must not release it here.
                        intent = null;

                    }
                }
            }
        }
        finally {
            if (intent != null) {
                completeWakefulIntent(intent);
            }
            setResultCode(Activity.RESULT_OK);
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    // Intentionally does nothing
    private void logMessage(Context context, String message) {
    }
}

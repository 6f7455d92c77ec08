package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.store.ResultHolder;
import app.archive.ResultCode;

/**
 * a work task that listens for incoming device connections and hands each one to a receiving thread.
 */
public class DevRecvTask extends AbstractTransferTask {

    /**
     * id the listener is bound to
     */
    private int deviceId = 0;

    /**
     * Serializes the load, check and save of pending records in FileExistsDialogCancelListener, so two
     * cancel clicks cannot interleave.
     */
    Object lock = new Object();
    private AlertDialog dialog = null;
    private boolean busy = false;

    ReceiveCallback uiHost = null;

    /**
     * The listen loop ends once this reports true, which happens when uiHost.isActive() returns
     * true.
     */
    CancelCallback cancelCheck = new CancelCheckAdapter(this);

    //for UI prompts and messaging...
    Hashtable activeDialogs = new Hashtable();
    /**
     * These maps are keyed by remote path or by "remotePath\tbaseName" and hold the newest prompt
     * per key, so a newer prompt can close an older one.
     */
    Hashtable fileDialogs = new Hashtable();
    Hashtable pendingDialogs = new Hashtable();
    Hashtable fileExistDialogs = new Hashtable();

    /**
     * currently active threads transferring data....
     */
    Set activeTasks = Collections.synchronizedSet(new HashSet());

    //these are our choice states when user checked AllTheSame
    Hashtable fileStates = new Hashtable();
    /**
     * Creates the entry on first use, keyed by the boxed msgId. The get-then-put is not atomic, so
     * the callers shown here hold the fileStates monitor.
     */
    ChoiceFlags getFileState(int msgId) {
        ChoiceFlags f = (ChoiceFlags) fileStates.get(msgId);
        if (f == null) {
            f = new ChoiceFlags();
            fileStates.put(msgId, f);
        }
        return f;
    }

    /**
     * constructor
     * @param host owner
     * @param deviceId to listen on
     * @param uiCallback to deliver notifications
     */
    public DevRecvTask(TransferHost host, int deviceId, ReceiveCallback uiCallback) {
        super(host);
        this.deviceId = deviceId;
        this.uiHost = uiCallback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runTask(SessionProvider job) {
        // Accepts connections until cancelled. Each accept waits at most 2000 ms, so cancellation
        // is polled about every two seconds while idle.
        Thread TCPRecvFileWorkThread;
        TransferChannel client = null, listener = null;
        ResultCode result;
        ResultHolder resHold = new ResultHolder();
        result = ResultCode.MRET_SUCCESS;
        try {
            listener = new TransferChannel();
            // If the first listen fails, the loop never runs and the method returns after the
            // finally block.
            if (listener.listen(deviceId)) {
                while (true) {
                    // Checked once per accept cycle, before any cleanup or new accept.
                    if (cancelCheck.isCancelled3()) {
                        result = ResultCode.MRET_ERR_CANCELED;
                        break;
                    }
                    // Drops a connection left over from the previous iteration before the next
                    // accept.
                    if (client != null) {
                        //release earlier found client thread connection if any
                        client.release();
                        client = null;
                    }
                    try {
                        //listen for a client connection...
                        client = listener.accept(2000, resHold);

                        // A null client with a timeout or success result means nobody connected
                        // within the wait.
                        if (client != null) {
                            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>> TCPDevRecvFileWork accept.........");
                            //start a recv thread for the accepted connection...
                            TCPRecvFileWorkThread = new TransferThread(this, job.getContext(), client);
                            // Daemon, so a hanging receive thread does not keep the process alive.
                            TCPRecvFileWorkThread.setDaemon(true);
                            TCPRecvFileWorkThread.start();
                        } else if ((ResultCode.MRET_ERR_TIMEOUT == resHold.result) || (ResultCode.MRET_SUCCESS == resHold.result)) {
                            //this is the expected case...so we try to listen again.
                        } else {
                            //i.e. error result or unknown...
                            listener.release();
                            // After an unexpected accept result the listener is rebuilt. If
                            // listening again fails, the loop ends with MRET_ERR_FAIL.
                            listener = new TransferChannel();
                            if (!listener.listen(deviceId)) {
                                result = ResultCode.MRET_ERR_FAIL;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        //keep listening after a failed attempt
                    } finally {
                        if (client != null) {
                            client.release();
                            client = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //stop listening
            if (listener != null) {
                // Runs however the loop ends, including on an exception from the first listen.
                listener.release();
            }
            if (client != null) {
                client.release();
            }
        }
    }

    /**
     * a sticky task
     * @return true
     */
    @Override
    protected boolean tryTransfer() {
        // Persistent task; it stays in place after a run.
        return true;
    }

    /**
     * level of the task
     * @return full
     */
    @Override
    public CopyMode getCopyMode() {
        return CopyMode.FULL;
    }

    /**
     * helper to show a notification to the user and onclick to open the given activity from the notification.
     * @param context agent of app
     * @param notificationContext activity to open when selected
     * @param title to show
     * @param message to show
     * @param openBringToFront true to set the alert flags (3) on the notification
     */
    public synchronized void showNotification(Context context, Context notificationContext, String title, String message, boolean openBringToFront) {
        // Shows nothing without a task context or a target, or while AppPrefs reports an active
        // session. Synchronized on this task.
        if ((this.context != null) && (notificationContext != null) && (!AppPrefs.getInstance().isSessionActive())) {
            NotificationManager nMgr = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null title or message is shown as an empty string.
            String topic = (title != null) ? title : "";
            String mess = (message != null) ? message : "";
            Intent intent = new Intent(this.context, notificationContext.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is fixed and the flags are 0, so a matching PendingIntent that
            // already exists is reused instead of being replaced.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 1017, intent, 0);
            android.support.v4.app.NotificationCompat.Builder noti = new android.support.v4.app.NotificationCompat.Builder(this.context)
                    .setContentTitle(topic)
                    .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(mess))
                    .setContentText(mess)
                    .setDefaults(openBringToFront ? 3 : 0)
                    .setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= 21) {
                noti.setSmallIcon(R.drawable.device_access_zenvalin2);
            } else {
                noti.setSmallIcon(R.drawable.device_access_zenvalin2);
            }
            // The id is constant for a given protocol version, so each call replaces the previous
            // notification instead of adding another.
            nMgr.notify(AppPrefs.getProtocolVersion(), noti.build());
        }
    }
}

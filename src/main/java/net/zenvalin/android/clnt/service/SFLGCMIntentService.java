/*
 * Handles background work on the intent-service worker thread: commands sent in the SFLCOMMAND
 * extra, and GCM pushes whose message is "updatemsg:". Message updates fetch a key from the
 * configured host, list pending message ids for this device, download and decrypt each one, and
 * pass it through the bound file service, which builds the stored form. After that the user is
 * told of the last message, either by opening an activity when the session is active or by posting
 * a notification. Binding state is shared through client, bound and lock, and every handler
 * releases its channel, Wi-Fi lock and binding in finally blocks.
 */
package net.zenvalin.android.clnt.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.MsgRequest;
import net.zenvalin.android.clnt.command.MsgListRequest;
import net.zenvalin.android.clnt.command.GetUpidCommand;
import net.zenvalin.android.clnt.command.IdType;
import net.zenvalin.android.clnt.command.LogDevOffCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.client.common.FileMessage;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.receiver.SFLGCMBroadcastReceiver;
import net.zenvalin.android.client.view.SFLRecvMsgNotiActivity;
import net.zenvalin.android.client.view.SFLSendFileNotiActivity;
import net.zenvalin.android.response.IdListResponse;
import net.zenvalin.android.response.MessageResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.AuthResponse;
import net.zenvalin.store.StringHolder;

public class SFLGCMIntentService extends IntentService {
    /**
     * client is read and cleared only while holding lock; waitForClient sleeps on lock until
     * client becomes non-null.
     */
    NotificationManager notificationManager = null;
    IPTPFileSvrService client = null;
    Object lock = new Object();
    boolean bound = false;
    private android.content.Intent serviceIntent = null;
    private android.content.ServiceConnection connection = new GcmServiceConnection(this);
    private android.net.wifi.WifiManager.WifiLock wifiLock = null;

    public SFLGCMIntentService() {
        super("SFLGCMIntentService");
    }

    /**
     * Always posts under notification id 1, so each new notification replaces the previous one; a
     * null PendingIntent leaves the notification without a tap action.
     */
    private void showNotification(Context cs, String title, String content,PendingIntent pi) {
        notificationManager = (NotificationManager) cs.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(cs)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
                .setDefaults(3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.device_access_zenvalin2);
        } else {
            mBuilder.setSmallIcon(R.drawable.device_access_zenvalin2);
        }
        if (pi != null) { mBuilder.setContentIntent(pi); }
        notificationManager.notify(1,mBuilder.build());
    }

    /**
     * Returns true without binding when a client is already connected; otherwise returns
     * bindService's answer, and the client arrives later through the connection.
     */
    private boolean bindFileService() {
        boolean result = true;
        synchronized (lock) {
            if (null == client) {
                if (null == serviceIntent) {
                    serviceIntent = new Intent(this,SFLFileSvrService.class);
                }
                result = bindService(serviceIntent,connection,Context.BIND_AUTO_CREATE);
            }
            return result;
        }
    }


    // 서비스 연결을 최대 30초까지 기다린다.
    private IPTPFileSvrService waitForClient() {
        // With no wake-up, the elapsed time is checked at about 10, 20, 30 and 40 seconds, and the
        // strict "greater than 30000" test ends the loop only at the fourth check. In that case
        // client is still null.
        long startTime = NetUtil.currentMillis();
        for(;;) {
            synchronized (lock) {
                if (null != client) { return client; }
                try {
                    lock.wait(10000L);
                } catch (Exception err) {}
            }
            if (30000L < NetUtil.unsignedDiff(startTime, NetUtil.currentMillis())) { return client; }
        }
    }

    /**
     * Does nothing unless bound is set; clearing client makes the next bindFileService bind again.
     */
    private void unbindFileService() {
        synchronized (lock) {
            if (bound) {
                unbindService(connection);
                bound = false;
                client = null;
            }
        }
    }

    /**
     * On a network change, stops the file service's server through a temporary binding, which is
     * always dropped in finally, even on timeout or error.
     */
    protected void handleNetChanged() {
        if (bindFileService()) {
            try {
                IPTPFileSvrService fileSvr = waitForClient();
                if (null == fileSvr) { return; }
                fileSvr.stopServer();
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                unbindFileService();
            }
        }
    }

    // wait_id 를 기록하고, 파일 전송 화면 또는 알림을 띄운다.
    protected void notifySendFile(int waitId) {
        // A waitId of 0 is ignored. Any other id is first recorded as pending, so it is kept
        // whichever way the user is told.
        ResultCode rc = ResultCode.MRET_SUCCESS;

        if (0 == waitId) { return; }

        boolean isSessionActive = AppPrefs.getInstance().isSessionActive();
        AppPrefs.getInstance().addPendingId(waitId);

        // When the session is active, the send-file screen opens at once with WAITID; otherwise a
        // notification is posted whose tap opens the received-message screen with the same extra.
        if (isSessionActive) // 앱이 활성화 상태인 경우,
        {
            Intent intent = new Intent(getApplicationContext(), SFLSendFileNotiActivity.class);
            intent.putExtra("WAITID", waitId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
            return;
        } else { // 활성화 상태가 아닌 경우,
            String title = "";
            this.getResources();
            String msg = String.format("파일을 전송합니다.(%d)", waitId);
            Intent intent = new Intent(getApplicationContext(), SFLRecvMsgNotiActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("WAITID", waitId);
            // Request code 1016 and FLAG_UPDATE_CURRENT make later notifications reuse this
            // PendingIntent with their newer extras.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 1016, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            showNotification(this, title, msg, pi);
        }
    }

    /**
     * Reuses an existing lock and acquires it again only if it is not held, so repeated calls
     * create only one lock.
     */
    protected void acquireWifiLock(final Context cs) {
        try {
            if (null == cs) { return; }

            if (null != wifiLock) {
                if (!wifiLock.isHeld()) { wifiLock.acquire(); }
                return;
            }

            android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) cs.getSystemService(Context.WIFI_SERVICE);
            if (null == wifiManager) { return; }

            // High-performance Wi-Fi mode exists only from HONEYCOMB_MR1, so older devices fall
            // back to the full mode.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                wifiLock = wifiManager.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL, "SFLWifiLock");
            } else {
                wifiLock = wifiManager.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PTPConncetionWifiLock2");
            }

            if (null != wifiLock)
            {
                // Not reference-counted, so one release frees it however many times acquire ran.
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Errors from release are ignored so that callers' finally blocks carry on.
     */
    protected void releaseWifiLock() {
        try {
            if ((null != wifiLock)&&(wifiLock.isHeld())) {
                wifiLock.release();
            }
        } catch (Exception err) {
            ;
        }
    }

    /**
     * At boot, authenticates against the configured host and re-registers this device, marked as
     * messenger-capable and reachable on mobile; the channel is released on every path.
     */
    protected void handleBoot()
    {
        TransferChannel tc = new TransferChannel();

        String userId = AppPrefs.getInstance().getUserId();
        String userPwd = AppPrefs.getInstance().getPassword();
        String publicId = AppPrefs.getDeviceId(this,userId);

        try
        {

            if (!tc.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort())) { return; }

            StringHolder keyHolder = new StringHolder();
            // The key returned here is not used afterwards; only the success of the call decides
            // whether registration goes ahead.
            ResultCode rc = MediaUtils.requestFileUrl(
                    tc, AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort(),
                    userId, userPwd, keyHolder, null);
            if (ResultCode.MRET_SUCCESS != rc) { return; }

            GetUpidCommand cmd = new GetUpidCommand(tc, publicId, AppPrefs.getInstance().getDeviceLabel(), userId);
            cmd.setMessenger(true);
            cmd.setMobileConnectable(true);
            cmd.execute();

            AuthResponse ar = (AuthResponse)cmd.getResponse();

            int errno = ar.getResCode();
            if (ResultCode.MRET_SUCCESS.getCode() != errno) { return; }
        } finally {
            tc.release();
        }
    }

    protected void handleShutdown() {
        TransferChannel tc = new TransferChannel();

        String userId = AppPrefs.getInstance().getUserId();
        String userPwd = AppPrefs.getInstance().getPassword();
        String encKey = AppPrefs.getInstance().getEncryptionKey();
        String publicId = AppPrefs.getDeviceId(this, userId);
        try {
            if (!tc.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort())) {
                return;
            }

            // The stored encryption key is used when present; otherwise a fresh one is fetched,
            // and if that fails the logout is still sent with the empty or null key.
            if ((null == encKey) || (encKey.isEmpty())) {
                StringHolder keyHolder = new StringHolder();
                ResultCode rc = MediaUtils.requestFileUrl(
                        tc, AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort(),
                        userId, userPwd, keyHolder, null);
                if (ResultCode.MRET_SUCCESS == rc) { encKey = keyHolder.text; }
            }

            LogDevOffCommand cmd = new LogDevOffCommand(tc, userId, userPwd, publicId, encKey);
            // A short connect timeout of 3000 ms keeps shutdown from blocking long on an
            // unreachable server.
            cmd.setConnectTimeout(3000);
            cmd.execute();
        } finally {
            tc.release();
        }
    }


    /**
     * Returns early when there is no user or the bind attempt fails; after that, the finally block
     * always undoes the Wi-Fi lock, channel and binding before any notification is shown.
     */
    protected void updateMessages() {
        String userId = AppPrefs.getInstance().getUserId();
        String userPwd = AppPrefs.getInstance().getPassword();
        ResultCode rc = ResultCode.MRET_SUCCESS;
        Long msgId = null;

        if (userId.isEmpty()) { return; }
        if (!bindFileService()) { return; }

        TransferChannel tc = new TransferChannel();
        acquireWifiLock(this);
        try {
            StringHolder keyHolder = new StringHolder();
            // keyHolder.text is the key later used to decrypt every message body, and again when
            // reconnecting.
            rc = MediaUtils.requestFileUrl(
                    tc, AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort(),
                    userId, userPwd, keyHolder, null);
            if (ResultCode.MRET_SUCCESS != rc) { return; }

            String publicId = AppPrefs.getDeviceId(this,userId);

            MsgListRequest cmd = new MsgListRequest(tc, keyHolder.text, IdType.DEVICEID, publicId);
            cmd.execute();

            IdListResponse idListRsp = (IdListResponse) cmd.getResponse();
            int errno = idListRsp.getErrorCode();
            if (ResultCode.MRET_SUCCESS.getCode() != errno) { return; }

            ValueResponse vr = new ValueResponse();
            int i,nSize = -1;
            List nIds = idListRsp.getMessageIds();
            nSize = nIds.size();
            int nFailCount = 0;
            // Waits only after the id list has been fetched, so binding and the network request
            // overlap.
            IPTPFileSvrService fileSvr = waitForClient();
            if (null == fileSvr) { return; }

            i = 0;
            // i advances only on success, on a permanent error, or when retries run out, so one id
            // can be requested several times.
            while (i < nSize)
            {
                long nMsgId = (Long) nIds.get(i);
                // A null channel means the last request failed; a new channel is authenticated,
                // and if that fails the whole loop stops and the new channel is released in
                // finally.
                if (null == tc)
                {
                    tc = new TransferChannel();
                    rc = MediaUtils.requestFileUrl(
                            tc, AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort(),
                            userId, userPwd, keyHolder, null);
                    if (ResultCode.MRET_SUCCESS != rc) { break; }
                }

                MsgRequest msgCmd = new MsgRequest(tc, nMsgId);
                msgCmd.execute();

                MessageResponse msgRsp = (MessageResponse)msgCmd.getResponse();

                // 에러인 경우,
                int nErrCode = msgRsp.getErrorCode();
                if (ResultCode.MRET_SUCCESS.getCode() != nErrCode)
                {
                    // These codes mean the message cannot be fetched at all, so the loop moves to
                    // the next id without retrying.
                    if ((ResultCode.MRET_ERR_INVALID_ID.getCode() == nErrCode )||
                            (ResultCode.MRET_ERR_NO_EXIST.getCode() == nErrCode )||
                            (ResultCode.MRET_ERR_INVALID_MSG.getCode() == nErrCode )||
                            (ResultCode.MRET_ERR_PERMISSION.getCode() == nErrCode ))
                    {
                        i++;
                        nFailCount = 0;
                        continue;
                    }
                    // Other errors retry the same id on a new channel. nFailCount goes 0→1→2→3
                    // over three failures, and the fourth failure sees 3 > 2 and skips, so each id
                    // gets four attempts.
                    if (nFailCount > 2)
                    {
                        nFailCount = 0;
                        i++;
                    } else {
                        nFailCount++;
                    }
                    tc.release();
                    tc = null;
                    continue;
                }
                i++;
                nFailCount = 0;
                String strMsgId = msgRsp.getMsgId();
                String strPrefix = msgRsp.getPrefix();
                String strDataLen = msgRsp.getDataLen();
                String strMessage = msgRsp.getMessage();

                // Decrypts with the session key before the file service turns the raw fields into
                // the form that ValueResponse parses.
                strMessage = TextUtil.cryptTextWithKey(strMessage, keyHolder.text, false);
                String strNormalMsg = fileSvr.buildPath( strMsgId, strPrefix, strDataLen, strMessage);
                vr.parse( strNormalMsg );

                errno = vr.getErrorCode();
                if (ResultCode.MRET_SUCCESS.getCode() != errno) { continue; }

                // msgId keeps only the most recent successfully parsed id, so the notification
                // refers to the last message; a parse failure keeps the previous value.
                try { msgId = Long.parseLong(vr.getMessageId()); } catch (Exception exx) {}

                int n = vr.getNewCount();
                if (n <= 0) { continue; }
                // Adds one per message that reports any new items, not the count n itself.
                AppPrefs.getInstance().incrementUncheckedCount();
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            releaseWifiLock();
            if (tc != null) { tc.release(); }
            unbindFileService();

            // msgId is set only when some message parsed successfully, so an empty or fully failed
            // run shows nothing.
            if (null != msgId) {
                if (AppPrefs.getInstance().isSessionActive()) {
                    Intent intent = new Intent(getApplicationContext(), SFLRecvMsgNotiActivity.class);
                    intent.putExtra("MSGID", msgId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                } else {
                    String title = "";
                    String msg = "";
                    android.content.res.Resources resources = this.getResources();
                    if (null != resources) {
                        // For id 0, or when header or body parsing fails, msg stays empty;
                        // otherwise it becomes the category name followed by the category in
                        // brackets, e.g. "Photo(jpg)" for those two values.
                        if (0L != msgId) {
                            StringHolder sh = new StringHolder();
                            StringHolder baseMsg = new StringHolder();
                            ClientSession.getInstance().loadMessage(msgId, sh, baseMsg);
                            if (null != baseMsg.text) {
                                FileMessage fileMsg = new FileMessage();
                                if ((ResultCode.MRET_SUCCESS == fileMsg.parseHeader(sh.text))&&
                                        (ResultCode.MRET_SUCCESS == fileMsg.processInput(baseMsg.text, true))) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(TextUtil.nonNullOrDefault(fileMsg.fileCategoryName, "", true));
                                    if ((null != fileMsg.fileCategory)&&(!fileMsg.fileCategory.isEmpty())) {
                                        sb.append("(").append(fileMsg.fileCategory).append(")");
                                    }
                                    msg = sb.toString();
                                }
                            }
                        }

                        // The text built above is only the argument to the recvmsg_from_msg_f
                        // format; if resources are null, title and text are both empty.
                        title = resources.getString(R.string.recvmsg);
                        msg = resources.getString(R.string.recvmsg_from_msg_f, msg);
                    }
                    Intent intent = new Intent(getApplicationContext(), SFLRecvMsgNotiActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("MSGID", msgId);
                    PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 1016, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    showNotification(SFLGCMIntentService.this, title, msg, pi);
                }
            }
        }
    }

    /**
     * Commands are matched without regard to case, and the first match runs and returns.
     * "notifysendfile:" is a prefix of 15 characters followed by an id, so "NotifySendFile: 42"
     * handles wait id 42, and a non-numeric id is printed and dropped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = null;
        try {
            // SFLCOMMAND 명령을 처리한다.
            String xcommand = intent.getStringExtra("SFLCOMMAND");
            if ((xcommand != null)&&(xcommand.compareToIgnoreCase("updatemsg:")==0)) {
                updateMessages();
                return;
            }
            if ((xcommand != null)&&(xcommand.regionMatches(true, 0, "notifysendfile:", 0, 15))) {
                try {
                    int nNotifyId = Integer.parseInt(xcommand.substring(15).trim());
                    notifySendFile(nNotifyId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if ((xcommand != null)&&(xcommand.compareToIgnoreCase("boot:")==0)) {
                handleBoot();
                return;
            }
            if ((xcommand != null)&&(xcommand.compareToIgnoreCase("shutdown:")==0)) {
                handleShutdown();
                return;
            }
            if ((xcommand != null)&&(xcommand.compareToIgnoreCase("netchanged:")==0)) {
                handleNetChanged();
                return;
            }

            // 서버 GCM 메시지를 이 부분에서 처리한다.
            extras = intent.getExtras();
            // Reached only when no SFLCOMMAND matched; of the GCM types, only an ordinary message
            // whose "message" is "updatemsg:" does anything, and other types or texts are ignored.
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) {
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // 이 메시지를 받아서 처리하는 부분이다.
                    xcommand = extras.getString("message");
                    xcommand = TextUtil.nonNullOrDefault(xcommand,"",true);
                    if (xcommand.compareToIgnoreCase("updatemsg:") == 0) {
                        updateMessages();
                        return;
                    }

                    // 별도처리 안함.
                }
            }
        } finally {
            // Hands the intent back to the broadcast receiver's completeWakefulIntent on every
            // path, including early returns and exceptions.
            SFLGCMBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

}

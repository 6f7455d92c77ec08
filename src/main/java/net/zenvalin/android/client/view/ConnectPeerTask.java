/*
 * Runs the peer handshake for the near-device receive screen on an AsyncTask worker thread and
 * reports the outcome on the UI thread. runConnection first waits on the WifiHelper: for a gateway
 * address in receive mode, or for the hotspot otherwise. It then either dials a known peer address
 * or, with no address, listens and accepts connections. On the resulting TransferChannel,
 * exchangeRequest sends a "req" message and parses the "resp" reply, while respondRequest reads a
 * "req" and answers with status, channel type and a data port. The task reads and writes the
 * activity's receiveState, and handleResult uses receiveMode, peer and peerAddress to decide
 * whether to restart the hotspot wait.
 */
package net.zenvalin.android.client.view;

import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.WifiHelper;
import net.zenvalin.android.clnt.transfer.DevRecvTask;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.ResultHolder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Raw AsyncTask: the parameters arrive as Object[] and every result passed between the callbacks
 * is a ResultCode returned by runConnection.
 */
class ConnectPeerTask extends AsyncTask {
    final SFLNearDevReceiveActivity activity;

    /**
     * True from onPreExecute until handleResult or handleCancelled clears it.
     */
    boolean executing = false;
    boolean receiveMode = false;
    WifiHelper peer = null;
    /**
     * An empty address makes runConnection listen for incoming connections instead of dialling
     * out.
     */
    String peerAddress = "";

    ConnectPeerTask(SFLNearDevReceiveActivity _activity) {
        super();
        activity = _activity;
    }

    /**
     * Answering side of the handshake: receives one "req" message, reads the requested channel
     * type into channelType, and replies with this side's status and the given port. Returns
     * MRET_ERR_CANCELED, a channel error, MRET_ERR_INVALID_MSG for a non-"req" message, or
     * MRET_ERR_FAIL on any exception.
     */
    protected ResultCode respondRequest(TransferChannel tc, IntHolder channelType, int port) {
        ResultCode ret = ResultCode.MRET_ERR_FAIL;

        if (null == tc) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        int cnt = 0;
        // The 128-byte buffer holds both the incoming request and the reply; a reply longer than
        // that overflows the ByteBuffer, and the catch turns the error into MRET_ERR_FAIL.
        byte[] buffer = new byte[128];
        ByteBuffer buf = ByteBuffer.wrap(buffer);
        try {
            ret = ResultCode.MRET_SUCCESS;
            cnt = 0;
            while (true) {
                if (isCancelled()) {
                    return ResultCode.MRET_ERR_CANCELED;
                }

                ret = tc.receiveBytes(buf, 2000);
                if (ResultCode.MRET_ERR_TIMEOUT != ret) {
                    break;
                }
                // Only timeouts are retried. With cnt starting at 0, the check fails on the 22nd
                // timeout, so the loop makes at most 22 receive attempts and then leaves ret at
                // MRET_ERR_TIMEOUT.
                if (20 < cnt++) {
                    break;
                }
            }
            if (ret == ResultCode.MRET_SUCCESS) {
                // All 128 bytes are decoded, so the text is passed through TextUtil.stripAfterNull
                // before the prefix is matched.
                String msg = new String(buffer, "UTF-8");
                msg = TextUtil.stripAfterNull(msg);

                if (msg.startsWith("req\n")) {
                    String[] lines = msg.substring("req\n".length()).split("\t");
                    // Stays 1 when no "channeltype:" field is present; a non-numeric value makes
                    // parseInt throw, which ends as MRET_ERR_FAIL.
                    int channel_type = 1;
                    if (null != lines) {
                        for (String line : lines) {
                            if ((null != line) && line.startsWith("channeltype:")) {
                                channel_type = Integer.parseInt(line.substring("channeltype:".length()));
                                break;
                            }
                        }
                    }

                    if (null != channelType) {
                        // Caps the value at 1, so "channeltype:3" yields 1 and "channeltype:0"
                        // yields 0.
                        channelType.count = Math.min(channel_type, 1);
                    }

                    // Reuses the receive buffer from index 0. Bytes past the new terminator may
                    // still hold request text, so the zero terminator marks where the reply ends.
                    buf.rewind();
                    // Status is 0 while the activity is in CONNECT, 2 in RECEIVE, and 1 in any
                    // other state. The advertised channel type is always 1.
                    msg = String.format("resp\nstatus:%d\tchanneltype:%d\tport:%d",
                            ReceiveState.CONNECT == activity.receiveState ? 0 : (ReceiveState.RECEIVE == activity.receiveState) ? 2 : 1,
                            1, port);
                    // putChar writes two zero bytes as the terminator; the following rewind makes
                    // the send start at index 0.
                    buf.put(msg.getBytes("UTF-8")).putChar('\0');
                    buf.rewind();

                    cnt = 0;
                    while (true) {
                        if (isCancelled()) {
                            return ResultCode.MRET_ERR_CANCELED;
                        }

                        ret = tc.sendBytes(buf, 2000);
                        if (ResultCode.MRET_ERR_TIMEOUT != ret) {
                            break;
                        }
                        if (20 < cnt++) {
                            break;
                        }
                    }
                } else {
                    // Any message that does not start with "req\n" is rejected without sending a
                    // reply.
                    ret = ResultCode.MRET_ERR_INVALID_MSG;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = ResultCode.MRET_ERR_FAIL;
        }
        return ret;
    }

    /**
     * Requesting side of the handshake: sends "req" with channel type 1, then waits for a "resp"
     * and copies its status, channel type and port into whichever holders are non-null. The send
     * and the receive each get up to 22 attempts on timeout.
     */
    protected ResultCode exchangeRequest(TransferChannel tc, IntHolder status, IntHolder channelType, IntHolder port) {
        ResultCode ret = ResultCode.MRET_ERR_FAIL;

        if (null == tc) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        int cnt = 0;
        byte[] buffer = new byte[128];
        ByteBuffer buf = ByteBuffer.wrap(buffer);
        try {
            ret = ResultCode.MRET_SUCCESS;
            String msg = String.format("req\nchanneltype:%d", 1);
            // A request longer than the 128-byte buffer would throw here and end as MRET_ERR_FAIL.
            buf.put(msg.getBytes("UTF-8")).putChar('\0');
            buf.rewind();

            cnt = 0;
            while (true) {
                if (isCancelled()) {
                    return ResultCode.MRET_ERR_CANCELED;
                }

                ret = tc.sendBytes(buf, 2000);
                if (ResultCode.MRET_ERR_TIMEOUT != ret) {
                    break;
                }
                if (20 < cnt++) {
                    break;
                }
            }
            if (ret == ResultCode.MRET_SUCCESS) {
                // The reply is received into the same buffer from index 0, overwriting the
                // request.
                buf.rewind();
                cnt = 0;
                while (true) {
                    if (isCancelled()) {
                        return ResultCode.MRET_ERR_CANCELED;
                    }

                    ret = tc.receiveBytes(buf, 2000);
                    if (ResultCode.MRET_ERR_TIMEOUT != ret) {
                        break;
                    }
                    if (20 < cnt++) {
                        break;
                    }
                }
                if (ret == ResultCode.MRET_SUCCESS) {
                    String recvMsg = new String(buffer, "UTF-8");
                    recvMsg = TextUtil.stripAfterNull(recvMsg);

                    if (recvMsg.startsWith("resp\n")) {
                        String[] lines = recvMsg.substring("resp\n".length()).split("\t");
                        // Defaults used when a field is missing from the reply: channel type 1,
                        // status 1, port 0. Unknown fields are ignored.
                        int channel_type = 1;
                        int status1 = 1;
                        int port1 = 0;
                        if (null != lines) {
                            for (String line : lines) {
                                if (null != line) {
                                    if (line.startsWith("channeltype:")) {
                                        channel_type = Integer.parseInt(line.substring("channeltype:".length()));
                                    } else if (line.startsWith("status:")) {
                                        status1 = Integer.parseInt(line.substring("status:".length()));
                                    } else if (line.startsWith("port:")) {
                                        port1 = Integer.parseInt(line.substring("port:".length()));
                                    }
                                }
                            }
                        }
                        if(status != null)
                            status.count = status1;

                        if(channelType != null)
                            channelType.count = Math.min(channel_type, 1);

                        if(port != null)
                            port.count = port1;
                    } else {
                        ret = ResultCode.MRET_ERR_INVALID_MSG;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            ret = ResultCode.MRET_ERR_FAIL;
        }

        return ret;
    }

    /**
     * Drives the whole connection and returns the ResultCode used by onPostExecute or onCancelled.
     * Both channels are released in the finally block on every return path, including
     * cancellation.
     */
    protected ResultCode runConnection(Object... params) {
        ResultCode ret = ResultCode.MRET_SUCCESS;

        TransferChannel tc = null;
        TransferChannel tcServer = null;

        ResultHolder resultHolder = new ResultHolder();

        IntHolder status = new IntHolder();
        IntHolder channelType = new IntHolder();
        IntHolder port = new IntHolder();

        int cnt = 0;
        try {
            // Expected parameters are a Boolean, a String and a WifiHelper, in that order. A wrong
            // type or a null Boolean throws, and the outer catch turns this into MRET_ERR_FAIL.
            if(params.length > 0) {
                receiveMode = (Boolean) params[0];
            }

            if(params.length > 1) {
                peerAddress = TextUtil.nonNullOrDefault((String) params[1], "", true);
            }

            if(params.length > 2) {
                peer = (WifiHelper) params[2];
            }

            // 수신 디바이스 IP가 없는 경우 hotspot 기다려서 IP가 있을 때까지 기다림
            if(peer != null) {
                if (receiveMode) {
                    // Each pass sleeps 1500 ms. The loop ends early once the connected SSID
                    // matches the WifiInfo SSID (with quotes trimmed) on an enabled, connected
                    // Wi-Fi, taking the gateway as the peer address.
                    for ( ; ; ) {
                        if (isCancelled() == true) {
                            return ResultCode.MRET_ERR_CANCELED;
                        }

                        String ss = peer.getConnectedSsid();
                        WifiInfo wi = peer.getConnectionInfo();

                        if (null != ss && !ss.isEmpty() && null != wi) {
                            if (peer.isWifiEnabled() && ss.equals(TextUtil.trimChar(wi.getSSID(),'"'))) {
                                if (peer.isWifiConnected()) {
                                    peerAddress = peer.getGatewayAddress();
                                    break;
                                }
                            }
                        }

                        cnt++;
                        // Every seventh pass also accepts any usable gateway address, even if the
                        // SSID checks above did not match.
                        if (0 == cnt % 7) {
                            peerAddress = peer.getGatewayAddress();

                            if (null != peerAddress && !peerAddress.isEmpty() && !peerAddress.startsWith("0.0")) {
                                break;
                            }

                            // The limit is checked only on multiples of 7: cnt 7 and 14 continue
                            // and cnt 21 stops, so there are at most 21 passes, about 31 seconds
                            // of sleeping.
                            if (20 < cnt) {
                                break;
                            }
                        }

                        try {
                            Thread.sleep(1500);
                        } catch (Exception e) {
                        }
                    }
                    // A null, empty or unassigned address means no gateway was found.
                    if ((null == peerAddress) || peerAddress.isEmpty() || peerAddress.startsWith("0.0")) {
                        return ResultCode.MRET_ERR_CONNECT_FAIL;
                    }
                } else {
                    // Polls for the hotspot every 1500 ms for up to 22 checks, then continues
                    // whether or not the hotspot came up.
                    cnt = 0;
                    while (true) {
                        if (isCancelled()) {
                            return ResultCode.MRET_ERR_CANCELED;
                        }

                        if (peer.isHotspotEnabled()) {
                            break;
                        }
                        if (20 < cnt++) {
                            break;
                        }
                        try {
                            Thread.sleep(1500);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // FINISH is kept so that a finished session is not reopened by a late connection
            // attempt.
            if (ReceiveState.FINISH != activity.receiveState) {
                activity.receiveState = ReceiveState.CONNECT;
            }

            System.out.println("############################ LOCAL IP : " + NetUtil.localIpv4Address() + ", " + peerAddress);

            // A known address means dialling out; an empty one means listening on the app id and
            // accepting.
            if (!peerAddress.isEmpty()) {
                cnt = 0;
                tc = new TransferChannel();
                while (true) {
                    // At most 30 dial attempts, each preceded by a 1-second sleep. If all of them
                    // fail, ret keeps the last connect result.
                    if (30 <= cnt++) {
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }

                    // Only a refused address setup stops the retries at once; the inner loop
                    // retries connect on timeout with no cap other than cancellation.
                    if (tc.setRemoteAddress(peerAddress, AppPrefs.getAppId())) {
                        do {
                            if (isCancelled()) {
                                return ResultCode.MRET_ERR_CANCELED;
                            }
                            ret = tc.connect(2000);
                        } while (ResultCode.MRET_ERR_TIMEOUT == ret);

                        if (ResultCode.MRET_SUCCESS == ret) {
                            break;
                        }
                    } else {
                        ret = ResultCode.MRET_ERR_FAIL;
                        break;
                    }
                    // Closes the failed attempt before the next one reuses the same channel
                    // object.
                    tc.closeAll();
                }
                if (ResultCode.MRET_SUCCESS == ret) {
                    if (receiveMode) {
                        ret = ResultCode.MRET_SUCCESS;
                        ret = exchangeRequest(tc, status, channelType, port);
                    } else {
                        // The data port is the app id plus one, and the same value is sent to the
                        // peer and given to DevRecvTask.
                        port.count = AppPrefs.getAppId() + 1;
                        ret = ResultCode.MRET_SUCCESS;
                        ret = respondRequest(tc, channelType, port.count);

                        if (ResultCode.MRET_SUCCESS == ret) {
                            // If another path has already set RECEIVE, no second DevRecvTask is
                            // started and the result is MRET_ERR_BUSY.
                            if (ReceiveState.RECEIVE != activity.receiveState) {
                                (new DevRecvTask(activity.getApp(), port.count, activity.connectionMonitor)).start();
                                activity.receiveState = ReceiveState.RECEIVE;
                                activity.postScanUpdate(true);
                            } else {
                                ret = ResultCode.MRET_ERR_BUSY;
                            }
                        }
                    }
                }
            } else {
                // On the listening path with receiveMode false, the DevRecvTask is started before
                // any peer connects.
                int recvPort = AppPrefs.getAppId() + 1;
                if (!receiveMode && (ReceiveState.RECEIVE != activity.receiveState)) {
                    (new DevRecvTask(activity.getApp(), recvPort, activity.connectionMonitor)).start();
                    activity.receiveState = ReceiveState.RECEIVE;
                    activity.postScanUpdate(true);
                }

                tcServer = new TransferChannel();
                if (tcServer.listen(AppPrefs.getAppId()) == false) {
                    return ResultCode.MRET_ERR_FAIL;
                }

                // Each accept waits with timeout 2000 and the loop repeats until one of its break
                // conditions. The previous connection is released at the top of each pass, so only
                // one accepted channel is held at a time.
                while (true) {
                    if (false == isCancelled()) {
                        if (null != tc) {
                            tc.release();
                            tc = null;
                        }

                        tc = tcServer.accept(2000, resultHolder);
                        if (null != tc) {
                            // In receive mode, the first successful exchange ends the loop and
                            // records the remote host as peerAddress.
                            if (receiveMode) {
                                ret = ResultCode.MRET_SUCCESS;
                                ret = exchangeRequest(tc, status, channelType, port);
                                if (ResultCode.MRET_SUCCESS == ret) {
                                    // take the peer's address from the accepted connection
                                    InetSocketAddress remoteAddress = tc.getRemoteAddress();
                                    if (null != remoteAddress) {
                                        InetAddress inetAddress = remoteAddress.getAddress();
                                        if (null != inetAddress) {
                                            peerAddress = inetAddress.getHostAddress();
                                        }
                                    }
                                    break;
                                }
                            } else {
                                // With receiveMode false, the loop keeps accepting after each
                                // response, so several peers can be answered until cancellation,
                                // an accept error, or the hotspot going down.
                                System.out.println("######################## comm accept : " + tc.getRemoteAddress().toString());
                                ret = ResultCode.MRET_SUCCESS;
                                ret = respondRequest(tc, channelType, recvPort);

                                if (ResultCode.MRET_SUCCESS == ret) {
                                    activity.dismissRequestDialog();
                                }
                            }
                        } else {
                            // A null channel with a timeout or success result just means no peer
                            // arrived yet; any other result ends the loop with that error.
                            if ((ResultCode.MRET_ERR_TIMEOUT == resultHolder.result) || (ResultCode.MRET_SUCCESS == resultHolder.result)) {
                            } else {
                                ret = resultHolder.result;
                                break;
                            }

                            // With receiveMode false and a WifiHelper present, the hotspot being
                            // off ends the wait with MRET_ERR_CONNECT_FAIL.
                            if (!receiveMode && (null != peer) && !peer.isHotspotEnabled()) {
                                ret = ResultCode.MRET_ERR_CONNECT_FAIL;
                                break;
                            }
                        }
                    } else {
                        ret = ResultCode.MRET_ERR_CANCELED;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = ResultCode.MRET_ERR_FAIL;
        } finally {
            // tc may still hold an accepted or dialled channel on any exit, including the early
            // cancel returns.
            if (null != tc) tc.release();
            if (null != tcServer) tcServer.release();
        }

        return ret;
    }

    /**
     * Worker-thread entry point; the returned ResultCode reaches either onPostExecute or
     * onCancelled.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return runConnection(params);
    }

    /**
     * Runs on the UI thread after cancellation with whatever runConnection returned.
     */
    @Override
    protected void onCancelled(Object o) {
        handleCancelled((ResultCode) o);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((ResultCode) o);
    }

    @Override
    protected void onPreExecute() {
        executing = true;
    }

    /**
     * Keeps the dialog open once the activity has reached FINISH, since that state owns its own
     * finishing dialog.
     */
    protected void handleCancelled(ResultCode result) {
        executing = false;
        if (activity.receiveState != ReceiveState.FINISH) {
            activity.dismissRequestDialog();
        }
        Toast.makeText(activity, "cancel connect peer device.", Toast.LENGTH_LONG).show();
    }

    protected void handleResult(ResultCode result) {
        executing = false;
        // This case is reached when receiveMode is false, no peer address was given, the state is
        // RECEIVE and a WifiHelper is present. Unless the receive controller is finished, it
        // restarts the hotspot if needed and posts an ActivityTaskRunner for this task after 1000
        // ms instead of reporting a result.
        if ((activity.receiveState == ReceiveState.RECEIVE) && peerAddress.isEmpty() && !receiveMode && (peer != null)) {
            if (!activity.receiveController.isFinished()) {
                if (!peer.isHotspotEnabled()) {
                    peer.startHotspot(null, null, false);
                }
                activity.handler.postDelayed(new ActivityTaskRunner(this),1000);
            }
        } else {
            if (activity.receiveState != ReceiveState.FINISH) {
                activity.dismissRequestDialog();
            }

            if (ResultCode.MRET_SUCCESS == result) {
                Toast.makeText(activity, "success connect peer device." + peerAddress, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "fail to connect peer device.", Toast.LENGTH_LONG).show();
            }
        }
    }
}

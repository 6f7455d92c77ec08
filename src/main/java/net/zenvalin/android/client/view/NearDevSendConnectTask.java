/*
 * Runs the peer-device connection for the near-device send screen on a background thread and
 * reports the result back to SFLNearDevSendActivity. connectPeer first does one of two things: it
 * waits to join the peer's hotspot and takes that network's gateway as the peer address, or it
 * waits for this device's own hotspot to come up. It then either connects to a known address or
 * listens for the peer, and swaps a short text request and response that carries the send port.
 * The task shares state with the activity directly: from the worker thread it reads the activity's
 * stage, sets pendingCount and calls startSend. On the UI thread, cancelConnect and finishConnect
 * clear the device list, move the stage back to SCAN where allowed and restart the Wi-Fi state
 * monitor.
 */
package net.zenvalin.android.client.view;

import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.client.common.WifiHelper;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.ResultHolder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import net.zenvalin.android.clnt.R;

/**
 * The raw AsyncTask passes connectPeer's ResultCode through as Object, and onPostExecute and
 * onCancelled cast it back. When cancel() has been called, Android hands that result to
 * onCancelled(Object) instead of onPostExecute.
 */
class NearDevSendConnectTask extends AsyncTask
{

    final SFLNearDevSendActivity activity;
    /**
     * True from onPreExecute until cancelConnect or finishConnect runs on the UI thread.
     */
    boolean running = false;
    /**
     * Set from params[0] in connectPeer. True means the peer runs the hotspot and this device
     * joins it; false means this device waits for its own hotspot.
     */
    boolean hotspot = false;
    WifiHelper wifiHelper = null;
    /**
     * Peer address. It starts empty, so with no address passed in and no hotspot join, connectPeer
     * falls through to listening. It is also shown in the success toast.
     */
    String hostAddress = "";


    // This is run on the UI thread before execution.
    @Override
    protected void onPreExecute() {
        // The dialog opened here is closed again in the finally block of cancelConnect or
        // finishConnect.
        activity.showRequestDialog();
        running = true;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return connectPeer(params);
    }

    @Override
    protected void onCancelled(Object res)
    {
        // The cast holds because connectPeer returns only ResultCode values.
        cancelConnect((ResultCode)res);
    }

    @Override
    protected void onPostExecute(Object res) {
        finishConnect((ResultCode)res);
    }

    /**
     * Puts the screen back into scanning after a cancelled connect: it empties the device list,
     * leaves a FINISH stage untouched, clears connectPending and restarts the Wi-Fi state monitor.
     */
    protected void cancelConnect(ResultCode result)
    {
        final SFLNearDevSendActivity holder = activity;
        try {
            running = false;
            if(SendStep.FINISH != holder.stage)
                holder.dismissRequestDialog();
            Toast.makeText(holder, "cancel connect peer device.", Toast.LENGTH_LONG).show();
            holder.deviceAdapter.clearItems();
            holder.deviceAdapter.notifyDataSetChanged();
            if(SendStep.FINISH != holder.stage) {
                holder.stage = SendStep.SCAN;
                holder.refreshUi();
            }
            holder.connectPending = false;
            holder.wifiStateMonitor.start();
        }finally{
            // The finally block dismisses the dialog whatever the stage is, and even if a step
            // above throws.
            holder.dismissRequestDialog();
        }
    }

    /**
     * Applies connectPeer's result on the UI thread. Both outcomes clear the device list, clear
     * connectPending and restart the Wi-Fi monitor. They differ in the toast and in which stages
     * are kept: success keeps FINISH and SEND, while failure keeps only FINISH and otherwise
     * returns to SCAN.
     */
    protected void finishConnect(ResultCode result)
    {
        final SFLNearDevSendActivity holder = activity;
        try {
            running = false;
            if(SendStep.FINISH != holder.stage)
                holder.dismissRequestDialog();
            if(ResultCode.MRET_SUCCESS==result) {
                Toast.makeText(holder, "success connect peer device." + hostAddress, Toast.LENGTH_LONG).show();
                holder.deviceAdapter.clearItems();
                holder.deviceAdapter.notifyDataSetChanged();
                if(SendStep.FINISH!=holder.stage&&SendStep.SEND!=holder.stage) {
                    holder.stage = SendStep.SCAN;
                    holder.refreshUi();
                }
                holder.connectPending = false;
                holder.wifiStateMonitor.start();
            } else {
                Toast.makeText(holder, R.string.devsend_conn_fail_msg, Toast.LENGTH_LONG).show();
                holder.deviceAdapter.clearItems();
                holder.deviceAdapter.notifyDataSetChanged();
                if(SendStep.FINISH!=holder.stage) {
                    holder.stage = SendStep.SCAN;
                    holder.refreshUi();
                }
                holder.connectPending = false;
                holder.wifiStateMonitor.start();
            }
        }finally{
            holder.dismissRequestDialog();
        }
    }

    /**
     * Keeps the activity whose dialog, device list and stage all the task callbacks update.
     */
    NearDevSendConnectTask(SFLNearDevSendActivity holder)
    {
        super();
        activity = holder;
    }

    /**
     * Worker-thread body. params are optional and positional: [0] is a Boolean hotspot flag, [1] a
     * peer address String and [2] a WifiHelper; a missing entry leaves its field as it was. The
     * single-pass do/while(false) labelled connecting lets any break jump to the finally block,
     * which releases whichever channels were created, and then to the return.
     */
    protected ResultCode connectPeer(Object ... params)
    {
        final SFLNearDevSendActivity holder = activity;
        ResultCode _res = ResultCode.MRET_SUCCESS;
        TransferChannel _chn = null;
        TransferChannel _srv = null;

        // Holders filled in by accept, handshake and sendResponse; ihListenPort ends up holding
        // the port: value the peer advertised.
        ResultHolder _rh = new ResultHolder();
        IntHolder ihChannelType = new IntHolder();
        IntHolder ihDataStatus = new IntHolder();
        IntHolder ihListenPort = new IntHolder();

        connecting:
        do{
            try
            {
                if(0<params.length)
                    hotspot = (Boolean)params[0];
                if(1<params.length)
                    hostAddress = TextUtil.nonNullOrDefault((String)params[1], "", true);
                if(2<params.length)
                    wifiHelper = (WifiHelper)params[2];

                // Without a WifiHelper there is no Wi-Fi waiting, and the code goes straight to
                // listening or connecting with whatever hostAddress holds.
                if(null!=wifiHelper)
                {
                    //-------------connect to hotspot when opponent is hotspot-------------

                    if(hotspot)
                    {
                        // The SSID read at the start is the hotspot the loop expects to stay on;
                        // an empty one fails at once.
                        String apName = wifiHelper.getConnectedSsid();
                        int iTryConnect = 0;

                        if(null==apName || apName.isEmpty())
                        {
                            _res = ResultCode.MRET_ERR_CONNECT_FAIL;
                            break;
                        }

                        // Polls every 1.5 s. iTryConnect is shared by both branches below, so
                        // passes spent off the hotspot still count toward the limits that apply
                        // once on it.
                        do {

                            if(isCancelled())
                            {
                                _res = ResultCode.MRET_ERR_CANCELED;
                                try{
                                    Thread.sleep(1500);
                                }catch (Exception ignore){}
                                break connecting;
                            }

                            WifiInfo wInfo = wifiHelper.getConnectionInfo();

                            // WifiInfo.getSSID() reports the name in double quotes, so the quotes
                            // are trimmed before comparing with apName.
                            if(null!=wInfo && wifiHelper.isWifiEnabled() && apName.equals(TextUtil.trimChar(wInfo.getSSID(),'\"')))
                            {
                                if(!wifiHelper.isWifiConnected())
                                {
                                    // on the hotspot but not ready yet: poll the gateway address, reconnect now and then
                                    iTryConnect++;
                                    // Example: counts 2, 4 and 6 fetch the gateway address, and
                                    // counts 8, 16 and 24 also force a reconnect. Past 30 the loop
                                    // ends even without an address, and the check after the loop
                                    // then fails it.
                                    if((iTryConnect%2)==0) {
                                        hostAddress = wifiHelper.getGatewayAddress();
                                        // By operator precedence this reads as (address present
                                        // and not starting with 0.0) or iTryConnect > 30.
                                        if(null!=hostAddress && !hostAddress.isEmpty() && !hostAddress.startsWith("0.0") || iTryConnect>30)
                                            break;
                                        if((iTryConnect%8)==0) {
                                            System.out.println("############################# connectToHotSpot............2:" + apName);
                                            holder.runOnUiThread(new HotspotToastTask(this, apName));
                                            // Drops the saved configuration of whatever network
                                            // peerConnector reports as current. It then calls
                                            // connectToNetwork(apName, null) up to four times, 3 s
                                            // apart, until it returns true.
                                            holder.peerConnector.removeConfiguredNetwork(holder.peerConnector.getConnectedSsid());
                                            int iConClosing = 0;
                                            while(!holder.peerConnector.connectToNetwork(apName, null)) {
                                                if(iConClosing++ > 2)
                                                    break;
                                                try {
                                                    Thread.sleep(3000);
                                                } catch (Exception ignore) {
                                                }
                                            }
                                        }
                                    }
                                    try{
                                        Thread.sleep(1500);
                                    }catch (Exception ignore){}
                                    continue;
                                }

                                // On the right SSID and connected: the hotspot network's gateway
                                // is taken as the peer address, and the break below ends the poll.
                                hostAddress = wifiHelper.getGatewayAddress();
                            }else {

                                // Post-increment: with v as the count before this pass, the loop
                                // waits while v <= 22 and either v+1 <= 12 or Wi-Fi is not
                                // connected. On a fresh count, the first 12 passes always wait,
                                // passes 13 to 23 wait only while disconnected, and pass 24 gives
                                // up.
                                if(22>=iTryConnect++ && (12>=iTryConnect || !wifiHelper.isWifiConnected()))
                                {
                                    try{
                                        Thread.sleep(1500);
                                    }catch (Exception ignore){}

                                    // Fires once, on the eighth count, to reconnect to apName the
                                    // same way as the branch above.
                                    if(8==iTryConnect) {
                                        System.out.println("############################# connectToHotSpot............1:"+apName);
                                        // The toast is posted to the UI thread because this method
                                        // runs on the AsyncTask worker thread.
                                        holder.runOnUiThread(new HotspotToastRunnable(this, apName));
                                        holder.peerConnector.removeConfiguredNetwork(holder.peerConnector.getConnectedSsid());
                                        int iConClosing = 0;
                                        while(!holder.peerConnector.connectToNetwork(apName, null)) {
                                            if(iConClosing++ > 2)
                                                break;
                                            try{
                                                Thread.sleep(3000);
                                            }catch (Exception ignore){}
                                        }
                                    }

                                    continue;
                                }else
                                    break;
                            }

                            break;

                        }while(true);

                        // Every exit from the poll loop, including giving up, is judged here only
                        // by whether an assigned peer address was obtained.
                        if(null==hostAddress || hostAddress.isEmpty() || hostAddress.startsWith("0.0"))
                        {
                            _res = ResultCode.MRET_ERR_CONNECT_FAIL;
                            break;
                        }
                    }else {

                        // Waits for this device's own hotspot: up to 22 checks with 21 sleeps of
                        // 1.5 s, about 31.5 s in all. Timing out is not an error; the code goes on
                        // to listen or connect anyway.
                        int iListening = 0;
                        do {
                            if(isCancelled())
                            {
                                _res = ResultCode.MRET_ERR_CANCELED;
                                break connecting;
                            }
                            if(wifiHelper.isHotspotEnabled())
                                break;
                            if(iListening++>20)
                                break;
                            try{
                                Thread.sleep(1500);
                            }catch(Exception ignore){}

                        }while(true);
                    }
                }

                System.out.println("############################ LOCAL IP : "+ NetUtil.localIpv4Address() + ", " + hostAddress);

                // no peer address known: listen and wait for the peer to connect
                if(hostAddress.isEmpty())
                {
                    // Listening side. The connecting side passes the same AppPrefs.getAppId()
                    // value to setRemoteAddress.
                    _srv = new TransferChannel();
                    if(!_srv.listen(AppPrefs.getAppId()))
                    {
                        _res = ResultCode.MRET_ERR_FAIL;
                        break;
                    }

                    while(true)
                    {
                        if(isCancelled())
                        {
                            _res = ResultCode.MRET_ERR_CANCELED;
                            break;
                        }
                        // A channel still held at this point comes from an accept whose exchange
                        // failed, so it is released before waiting for another.
                        if(null!=_chn) {
                            _chn.release();
                            _chn = null;
                        }

                        // Waits up to 2000 ms. A timeout, or a null channel with a success code,
                        // just loops so that cancellation is checked again.
                        _chn = _srv.accept(2000, _rh);

                        if(null==_chn)
                        {
                            if (ResultCode.MRET_ERR_TIMEOUT == _rh.result || ResultCode.MRET_SUCCESS == _rh.result)
                                continue;
                            _res = _rh.result;
                            break;
                        }

                        // As requester: on a good handshake, the accepted socket's remote address
                        // becomes hostAddress and startSend gets the advertised port. A failed
                        // handshake loops back to accept again.
                        if(hotspot) {
                            _res = handshake(_chn, ihDataStatus, ihChannelType, ihListenPort);
                            if (ResultCode.MRET_SUCCESS == _res) {
                                InetSocketAddress remoteAddress = _chn.getRemoteAddress();

                                holder.pendingCount = ihListenPort.count;
                                if(null!=remoteAddress) {
                                    InetAddress address = remoteAddress.getAddress();
                                    if(null!=address)
                                    {
                                        hostAddress = address.getHostAddress();
                                        holder.startSend(hostAddress, ihListenPort.count, holder.taskId, holder.subTaskId, TaskHolder.getInstance().getTask());
                                    }
                                }
                                break;
                            }
                        }else {
                            // As responder: pendingCount is set to the advertised port value
                            // before the reply is sent, and a failed reply loops back to accept
                            // another connection.
                            holder.pendingCount = AppPrefs.getAppId()+1;
                            _res = sendResponse(_chn, ihChannelType, AppPrefs.getAppId()+1);
                            if(ResultCode.MRET_SUCCESS==_res) {
                                break;
                            }
                        }
                    }
                    // The listening path never falls through to the connect code below.
                    break;
                }

                // peer address known: connect to it
                int iConnTry = 0;
                _chn = new TransferChannel();
                do {
                    if(30 <= iConnTry++)
                        break;

                    try{
                        Thread.sleep(1000);
                    }catch (Exception ignore){}

                    // A rejected address ends the whole connect as MRET_ERR_FAIL instead of
                    // retrying.
                    if(!_chn.setRemoteAddress(hostAddress, AppPrefs.getAppId()))
                    {
                        _res = ResultCode.MRET_ERR_FAIL;
                        break connecting;
                    }

                    // Connect timeouts repeat every 2000 ms without counting against iConnTry.
                    // Only other failures close the channel and start a new round.
                    while(true)
                    {
                        if(isCancelled())
                        {
                            _res = ResultCode.MRET_ERR_CANCELED;
                            break connecting;
                        }

                        _res = _chn.connect(2000);
                        if(ResultCode.MRET_ERR_TIMEOUT==_res)
                            continue;
                        break;
                    }

                    if(ResultCode.MRET_SUCCESS == _res) {
                        System.out.println("############### Comm connected : " + _chn.getRemoteAddress().toString());
                        break;
                    }
                    _chn.closeAll();

                }while(true);

                if(ResultCode.MRET_SUCCESS != _res) {
                    break;
                }

                // Same exchange as on the listening path, but hostAddress is already known.
                if(hotspot) {
                    _res = handshake(_chn, ihDataStatus, ihChannelType, ihListenPort);

                    if(ResultCode.MRET_SUCCESS == _res) {
                        holder.pendingCount = ihListenPort.count;
                        holder.startSend(hostAddress, ihListenPort.count, holder.taskId, holder.subTaskId, TaskHolder.getInstance().getTask());
                    }
                    break;
                }else {
                    // Unlike the listening path, pendingCount is set only after the reply
                    // succeeds, and a failure is returned at once instead of retried.
                    _res = sendResponse(_chn, ihChannelType, AppPrefs.getAppId()+1);
                    if(ResultCode.MRET_SUCCESS==_res) {
                        holder.pendingCount = AppPrefs.getAppId()+1;
                    }
                    break;
                }
            }catch (Exception e){
                e.printStackTrace();
                _res = ResultCode.MRET_ERR_FAIL;
            }finally {
                if(null!=_chn)
                    _chn.release();
                if(null!=_srv)
                    _srv.release();
            }

        }while(false);

        return _res;
    }

    /**
     * Requester half of the exchange: sends "req\nchanneltype:1", waits for the peer's reply and
     * parses it into the three holders; sendResponse is the matching responder. Send and receive
     * each allow up to 22 attempts of 2000 ms on timeouts only (retry 0 to 21), about 44 s. Any
     * other result ends the step.
     */
    protected ResultCode handshake(TransferChannel _chn, IntHolder rcv_status, IntHolder rcv_maxThread, IntHolder rcv_listen_port)
    {
        if(null==_chn)
            return ResultCode.MRET_ERR_INVALID_PARM;

        ResultCode _res = ResultCode.MRET_SUCCESS;
        byte[] raw = new byte[128];
        ByteBuffer buf = ByteBuffer.wrap(raw);

        try{
            int retry = 0;

            // putChar writes a two-byte zero after the text. rewind resets only the position, so
            // the limit stays at the 128-byte capacity.
            buf.put(String.format("req\nchanneltype:%d", 1).getBytes("UTF-8")).putChar('\0');
            buf.rewind();

            do {
                if(isCancelled())
                {
                    _res = ResultCode.MRET_ERR_CANCELED;
                    break;
                }

                _res = _chn.sendBytes(buf, 2000);
                if(ResultCode.MRET_ERR_TIMEOUT==_res) {
                    if(retry++ > 20)
                        break;
                    continue;
                }else
                    break;
            }while(true);

            if(ResultCode.MRET_SUCCESS == _res){

                int channelType = 1;
                // The reply is read into the same array, starting again at position 0.
                buf.rewind();
                retry = 0;
                do {
                    if(isCancelled())
                    {
                        _res = ResultCode.MRET_ERR_CANCELED;
                        break;
                    }
                    _res = _chn.receiveBytes(buf, 2000);
                    if(ResultCode.MRET_ERR_TIMEOUT==_res) {
                        if(retry++ > 20)
                            break;
                        continue;
                    }else
                        break;
                }while(true);

                if(ResultCode.MRET_SUCCESS == _res){
                    // Decodes all 128 bytes and cuts the text with stripAfterNull before matching.
                    String recv = new String(raw, "UTF-8");
                    recv = TextUtil.stripAfterNull(recv);
                    if(recv.startsWith("resp\n")){
                        int maxThread = 0;
                        int status = 1;
                        // Example: the reply "resp\nstatus:0\tchanneltype:1\tport:5001" gives
                        // status 0, channelType 1 and maxThread 5001. Missing keys keep the
                        // defaults 1, 1 and 0, and a non-numeric value throws and yields
                        // MRET_ERR_FAIL.
                        String tmp[] = recv.substring("resp\n".length()).split("\t");
                        if(null!=tmp)
                            for(String term : tmp)
                            {
                                if(null==term)
                                    continue;

                                if(term.startsWith("channeltype:"))
                                {
                                    channelType = Integer.parseInt(term.substring("channeltype:".length()));
                                }else if(term.startsWith("status:")) {
                                    status = Integer.parseInt(term.substring("status:".length()));
                                }else if(term.startsWith("port:")) {
                                    maxThread = Integer.parseInt(term.substring("port:".length()));
                                }
                            }
                        if(null!=rcv_status)
                            rcv_status.count = status;
                        // The stored channel type is capped at 1: for example, 3 becomes 1 while 0
                        // stays 0.
                        if(null!=rcv_maxThread)
                            rcv_maxThread.count = Math.min(channelType, 1);
                        if(null!=rcv_listen_port)
                            rcv_listen_port.count = maxThread;
                        _res = ResultCode.MRET_SUCCESS;
                    }else
                        _res = ResultCode.MRET_ERR_INVALID_MSG;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            _res = ResultCode.MRET_ERR_FAIL;
        }
        return _res;
    }

    /**
     * Responder half: waits for a "req\n" message, reads its channeltype, then replies with
     * status, channeltype 1 and listen_port as port:. Receive and send each use the same
     * 22-attempt timeout retry as handshake. A message without the "req\n" prefix gives
     * MRET_ERR_INVALID_MSG and gets no reply.
     */
    protected ResultCode sendResponse(TransferChannel _chn, IntHolder rcv_maxThread, int listen_port)
    {
        if(null==_chn)
            return ResultCode.MRET_ERR_INVALID_PARM;

        ResultCode _res = ResultCode.MRET_SUCCESS;

        byte[] raw = new byte[128];
        ByteBuffer buf = ByteBuffer.wrap(raw);

        try{
            int retry = 0;
            do {
                if(isCancelled())
                {
                    _res = ResultCode.MRET_ERR_CANCELED;
                    break;
                }
                _res = _chn.receiveBytes(buf, 2000);
                if(ResultCode.MRET_ERR_TIMEOUT==_res) {
                    if(retry++ > 20)
                        break;
                    continue;
                }else
                    break;
            }while(true);

            if(ResultCode.MRET_SUCCESS == _res){
                String recv = new String(raw, "UTF-8");
                recv = TextUtil.stripAfterNull(recv);
                if(recv.startsWith("req\n")){
                    recv = recv.substring("req\n".length());
                    String tmp[] = recv.split("\t");

                    int channelType = 1;

                    if(null!=tmp)for(String term : tmp)
                    {
                        if(null==term)
                            continue;

                        if(term.startsWith("channeltype:"))
                        {
                            channelType = Integer.parseInt(term.substring("channeltype:".length()));
                            // Only the first channeltype: term is used.
                            break;
                        }
                    }
                    // As in handshake, the stored type is capped at 1.
                    if(null!=rcv_maxThread)
                        rcv_maxThread.count = Math.min(channelType, 1);

                    // status 0 only while the activity is waiting for a connection
                    buf.rewind();
                    // The reply overwrites the received request from position 0 and ends with the
                    // same two-byte zero.
                    buf.put(String.format("resp\nstatus:%d\tchanneltype:%d\tport:%d"
                            , (activity.stage==SendStep.CONNECT ? 0 : 1)
                            , 1, listen_port).getBytes("UTF-8")).putChar('\0');

                    // Rewound again so the send starts at the reply's first byte.
                    buf.rewind();
                    retry = 0;
                    do {
                        if(isCancelled())
                        {
                            _res = ResultCode.MRET_ERR_CANCELED;
                            break;
                        }
                        _res = _chn.sendBytes(buf, 2000);
                        if(ResultCode.MRET_ERR_TIMEOUT==_res) {
                            if(retry++ > 20)
                                break;
                            continue;
                        }else
                            break;
                    }while(true);
                }else
                    _res = ResultCode.MRET_ERR_INVALID_MSG;
            }

        }catch (Exception e){
            e.printStackTrace();
            _res = ResultCode.MRET_ERR_FAIL;
        }
        return _res;
    }

}

package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.archive.ResultCode;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.ResultHolder;

/**
 * The near-device handshake over loopback: the sender asks ("req", channel type) and the waiting
 * receiver answers with its state and the data port the sender then sends to.
 */
@RunWith(RobolectricTestRunner.class)
public class NearDevHandshakeTest {

    @Test
    public void senderLearnsTheReceiversDataPort() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        final int port = probe.getLocalPort();
        probe.close();

        SFLNearDevReceiveActivity receiver = Robolectric.buildActivity(SFLNearDevReceiveActivity.class).get();
        final ConnectPeerTask answering = new ConnectPeerTask(receiver);
        final TransferChannel server = new TransferChannel();
        assertEquals(true, server.listen(port));

        final AtomicReference<ResultCode> answered = new AtomicReference<ResultCode>();
        Thread side = new Thread() {
            @Override
            public void run() {
                ResultHolder holder = new ResultHolder();
                TransferChannel peer = server.accept(5000, holder);
                answered.set(null == peer ? holder.result : answering.respondRequest(peer, new IntHolder(), 4321));
                if (null != peer) {
                    peer.release();
                }
            }
        };
        side.start();

        TransferChannel client = new TransferChannel();
        client.setRemoteAddress("127.0.0.1", port);
        assertEquals(ResultCode.MRET_SUCCESS, client.connect(2000));

        IntHolder status = new IntHolder();
        IntHolder channelType = new IntHolder();
        IntHolder dataPort = new IntHolder();
        ResultCode asked = new ConnectPeerTask2(null).handshake(client, status, channelType, dataPort);
        side.join(10000);
        client.release();
        server.release();

        assertEquals(ResultCode.MRET_SUCCESS, answered.get());
        assertEquals(ResultCode.MRET_SUCCESS, asked);
        assertEquals(4321, dataPort.count);
        assertEquals(1, channelType.count);
        // a receiver still scanning reports status 1 (0 while connecting, 2 while receiving)
        assertEquals(1, status.count);
    }
}

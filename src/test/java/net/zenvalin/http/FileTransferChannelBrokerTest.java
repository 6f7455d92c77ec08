package net.zenvalin.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import app.archive.ResultCode;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.MessageType;

import org.junit.After;
import standin.Accounts;
import standin.Broker;
import org.junit.Test;

/**
 * A device registers with the broker stand-in and a client reaches it by name, through the relay
 * or, on wifi with UDP preferred, over UDP (the forwarded-port attempt fails first, as the device
 * has no external port). The client's first command goes in clear while it already holds the
 * session key; once the device switches to that key the replies and later commands are
 * encrypted, and both ends still read each other.
 */
public class FileTransferChannelBrokerTest {

    private final Accounts accounts = new Accounts();
    private final Broker broker = new Broker(accounts);
    private final Accounts.Device registered = accounts.device("user", "phone-1", "phone");
    private FileTransferChannel device, accepted, client;

    @After
    public void tearDown() {
        for (FileTransferChannel c : new FileTransferChannel[] { client, accepted, device })
            if (c != null)
                c.close();
        try {
            broker.stop();
        } catch (java.io.IOException e) {
        }
    }

    private static void send(FileTransferChannel ch, String text, MessageType label) {
        FileHeader hdr = new FileHeader();
        hdr.setLabel(String.valueOf(label.getCode()));
        hdr.setText(text);
        hdr.syncHeader(false);
        assertEquals(ResultCode.MRET_SUCCESS, ch.sendBufferOnce(ByteBuffer.wrap(hdr.getHeader()), 3000, false));
        assertEquals(ResultCode.MRET_SUCCESS, ch.sendBufferOnce(ByteBuffer.wrap(hdr.getRawPayload()), 3000, false));
    }

    private static String receive(FileTransferChannel ch) {
        FileHeader hdr = new FileHeader();
        assertEquals(ResultCode.MRET_SUCCESS, ch.sendBuffer(ByteBuffer.wrap(hdr.getHeader()), 3000));
        byte[] payload = new byte[hdr.parseHeaderLength()];
        assertEquals(ResultCode.MRET_SUCCESS, ch.sendBuffer(ByteBuffer.wrap(payload), 3000));
        hdr.setPayload(payload);
        assertTrue(hdr.syncHeader(true));
        return hdr.getText();
    }

    private int startDevice() throws Exception {
        int port = broker.start(0);
        device = FileTransferChannel.create("127.0.0.1", port, registered.upid, registered.secret, new ResultHolder());
        assertEquals(ResultCode.MRET_SUCCESS, device.open());
        assertEquals(ResultCode.MRET_SUCCESS, device.listen(0, 0));
        // listen sends LISTEN on the control link without waiting for the broker to take it
        for (int i = 0; i < 100 && !broker.isListening(registered.upid); i++)
            Thread.sleep(20);
        return port;
    }

    private void connectAndTalk() {
        client.setSessionKey("cross-key");
        ResultCode rc;
        do {
            rc = client.connect(5000, 500, 500);
        } while (ResultCode.MRET_ERR_TIMEOUT == rc);
        assertEquals(ResultCode.MRET_SUCCESS, rc);

        accepted = device.accept(3000, new ResultHolder());
        assertNotNull(accepted);

        send(client, "setcrossenckey\nkey\tupid-1", MessageType.COMMAND);
        assertEquals("setcrossenckey\nkey\tupid-1", receive(accepted));
        accepted.setSessionKey("cross-key");

        send(client, "login\nuser\tsu", MessageType.COMMAND);
        assertEquals("login\nuser\tsu", receive(accepted));
        send(accepted, "{\"RESCODE\":0}", MessageType.JSON);
        assertEquals("{\"RESCODE\":0}", receive(client));
        send(client, "lsdir\nname\tasc\n/", MessageType.COMMAND);
        assertEquals("lsdir\nname\tasc\n/", receive(accepted));
    }

    @Test
    public void clientReachesDeviceThroughRelay() throws Exception {
        int port = startDevice();
        client = FileTransferChannel.create("127.0.0.1", port, registered.upid, null, new ResultHolder());
        connectAndTalk();
        assertTrue(client.isOpenRequired());
    }

    @Test
    public void clientOnWifiReachesDeviceOverUdp() throws Exception {
        int port = startDevice();
        client = FileTransferChannel.create("127.0.0.1", port, registered.upid, null, new ResultHolder());
        client.setConnectMode(ConnectionMode.DIRECTCONNECTION);
        client.setPreferUdp(true);
        client.setNetworkProvider(new NetworkStatus() {
            @Override
            public NetworkType getNetworkType() {
                return NetworkType.WIFI;
            }
        });
        connectAndTalk();
        assertFalse(client.isOpenRequired());
    }
}

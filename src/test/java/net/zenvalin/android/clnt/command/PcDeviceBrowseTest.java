package net.zenvalin.android.clnt.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.archive.ResultCode;
import net.zenvalin.android.response.DeviceInfoResponse;
import net.zenvalin.android.response.DeviceListResponse;
import net.zenvalin.android.response.FileMetaResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.MessageType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import start.Peer;
import standin.PcDevice;
import standin.StandIns;

/**
 * A client reaches the PC device stand-in the way the app does: it logs in at the account server,
 * finds the PC in the user's device list, gets a cross key for it, connects through the broker
 * with FileTransferChannel, hands over the cross key (CrossKeyConnect) and logs in (Login), then
 * lists the PC's folder (ListDirCommand) and fetches a file whose body comes in the compressed
 * framing that FileTransferChannel reads.
 */
public class PcDeviceBrowseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StandIns standIns = new StandIns();
    private PcDevice pc;
    private Peer peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null)
            peer.close();
        if (pc != null)
            pc.stop();
        standIns.stop();
    }

    @Test
    public void clientListsPcFolderAndFetchesFile() throws Exception {
        File root = tmp.newFolder("pc");
        new File(root, "docs").mkdir();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5000; i++)
            text.append("line ").append(i).append('\n');
        Files.write(new File(root, "notes.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

        standIns.start(0, 0);
        standIns.accounts.addUser("bob", "pw-bob", "Bob", "bob@example.org");
        pc = new PcDevice("127.0.0.1", standIns.accountPort, "bob", "pw-bob", "bob-pc", root);
        pc.start();

        // the account server: key, seed, login and the device list
        peer = new Peer(standIns.accountPort, "bob", "pw-bob");
        CancellableRequest cmd = new DeviceListRequest(peer.acenter, "bob", false);
        cmd.execute();
        String upid = null;
        for (Object d : ((DeviceListResponse) cmd.getResponse()).getDevices())
            if ("bob-pc".equals(((DeviceInfoResponse) d).getDevId()))
                upid = ((DeviceInfoResponse) d).getUpId();
        assertEquals(pc.getUpid(), upid);

        // the PC through the broker: cross key, login, folder list
        FileTransferChannel device = peer.connect(standIns.brokerPort, upid);
        assertEquals("[docs, notes.txt]", peer.list("/"));

        // get: the reply, then the body in the compressed framing
        FileHeader hdr = new FileHeader();
        hdr.setLabel(String.valueOf(MessageType.COMMAND.getCode()));
        hdr.setText("get\n/notes.txt\nprogress\t0:1");
        hdr.syncHeader(false);
        assertEquals(ResultCode.MRET_SUCCESS, device.sendBufferOnce(ByteBuffer.wrap(hdr.getHeader()), 3000, false));
        assertEquals(ResultCode.MRET_SUCCESS, device.sendBufferOnce(ByteBuffer.wrap(hdr.getRawPayload()), 3000, false));
        FileHeader in = new FileHeader();
        assertEquals(ResultCode.MRET_SUCCESS, device.sendBuffer(ByteBuffer.wrap(in.getHeader()), 5000));
        byte[] payload = new byte[in.parseHeaderLength()];
        assertEquals(ResultCode.MRET_SUCCESS, device.sendBuffer(ByteBuffer.wrap(payload), 5000));
        in.setPayload(payload);
        assertTrue(in.syncHeader(true));
        FileMetaResponse meta = new FileMetaResponse();
        assertTrue(meta.accepts(in.getText()));
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), meta.getResCode());
        assertTrue(meta.isCompress());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        assertEquals(ResultCode.MRET_SUCCESS, device.openRecvStream(body, meta.getSize(), meta.isCompress()));
        ResultHolder rh = new ResultHolder();
        long got = 0;
        while (got < meta.getSize()) {
            long n = device.receive(5000, rh);
            assertTrue(n > 0 || ResultCode.MRET_ERR_TIMEOUT == rh.returnCode || ResultCode.MRET_SUCCESS == rh.returnCode);
            got += n;
        }
        assertNotNull(body);
        assertEquals(text.toString(), new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}

package net.zenvalin.android.clnt.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.DeviceInfoResponse;
import net.zenvalin.android.response.DeviceListResponse;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.android.response.FileMetaResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.store.Counter;
import net.zenvalin.store.MessageType;
import net.zenvalin.store.SortOrder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
    private TransferChannel acenter;
    private FileTransferChannel peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null)
            peer.close();
        if (acenter != null)
            acenter.release();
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

        // the account server: key, seed, login, the device list and a cross key for the PC
        acenter = new TransferChannel();
        acenter.setRemoteAddress("127.0.0.1", standIns.accountPort);
        CancellableRequest cmd = new EncKeyRequest(acenter, "bob");
        cmd.execute();
        String key = new String(TextUtil.fromHexString(
                TextUtil.cryptTextWithKey(((PasswordKeyResponse) cmd.getResponse()).getEncKey(), "pw-bob", false)));
        cmd = new SeedRequest(acenter);
        cmd.execute();
        cmd = new LoginCommand(acenter, "bob", "pw-bob", key, null, ((ValueResponse) cmd.getResponse()).getStrValue());
        cmd.execute();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), ((AppStatusResponse) cmd.getResponse()).getResCode());

        cmd = new DeviceListRequest(acenter, "bob", false);
        cmd.execute();
        String upid = null;
        for (Object d : ((DeviceListResponse) cmd.getResponse()).getDevices())
            if ("bob-pc".equals(((DeviceInfoResponse) d).getDevId()))
                upid = ((DeviceInfoResponse) d).getUpId();
        assertEquals(pc.getUpid(), upid);

        cmd = new DeviceQueryRequest(acenter, "bob", upid, true);
        cmd.execute();
        PasswordKeyResponse cross = (PasswordKeyResponse) cmd.getResponse();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), cross.getResCode());
        String crossKey = new String(TextUtil.fromHexString(TextUtil.cryptTextWithKey(cross.getEncryptedKey(), key, false)));

        // the PC through the broker: cross key, login, folder list
        peer = FileTransferChannel.create("127.0.0.1", standIns.brokerPort, upid, null, new ResultHolder());
        cmd = new CrossKeyConnect(peer, acenter, crossKey, cross.getKeyIndex());
        cmd.execute();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), ((ValueResponse) cmd.getResponse()).getResCode());
        peer.setSessionKey(cross.getServerKey());
        Login login = new Login(peer, "bob", key, "pw-bob", null, true, acenter);
        login.setSuperUser(true);
        login.setVerifyReply(true);
        login.execute();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), ((AppStatusResponse) login.getResponse()).getResCode());

        cmd = new ListDirCommand(peer, "/", 0, -1, SortOrder.SortByName, true, false);
        cmd.execute();
        DirectoryListResponse list = (DirectoryListResponse) cmd.getResponse();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), list.getResCode());
        List<String> names = new ArrayList<>();
        for (Object e : list.getList())
            names.add(((DirectoryEntryResponse) e).getDispName());
        assertEquals("[docs, notes.txt]", names.toString());

        // get: the reply, then the body in the compressed framing
        Counter hdr = new Counter();
        hdr.setLabel(String.valueOf(MessageType.COMMAND.getCode()));
        hdr.setText("get\n/notes.txt\nprogress\t0:1");
        hdr.syncHeader(false);
        assertEquals(ResultCode.MRET_SUCCESS, peer.sendBufferOnce(ByteBuffer.wrap(hdr.getHeader()), 3000, false));
        assertEquals(ResultCode.MRET_SUCCESS, peer.sendBufferOnce(ByteBuffer.wrap(hdr.getRawPayload()), 3000, false));
        Counter in = new Counter();
        assertEquals(ResultCode.MRET_SUCCESS, peer.sendBuffer(ByteBuffer.wrap(in.getHeader()), 5000));
        byte[] payload = new byte[in.parseHeaderLength()];
        assertEquals(ResultCode.MRET_SUCCESS, peer.sendBuffer(ByteBuffer.wrap(payload), 5000));
        in.setPayload(payload);
        assertTrue(in.syncHeader(true));
        FileMetaResponse meta = new FileMetaResponse();
        assertTrue(meta.accepts(in.getText()));
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), meta.getResCode());
        assertTrue(meta.isCompress());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        assertEquals(ResultCode.MRET_SUCCESS, peer.openRecvStream(body, meta.getSize(), meta.isCompress()));
        ResultHolder rh = new ResultHolder();
        long got = 0;
        while (got < meta.getSize()) {
            long n = peer.receive(5000, rh);
            assertTrue(n > 0 || ResultCode.MRET_ERR_TIMEOUT == rh.returnCode || ResultCode.MRET_SUCCESS == rh.returnCode);
            got += n;
        }
        assertNotNull(body);
        assertEquals(text.toString(), new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}

package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.DeviceQueryRequest;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.ListDirCommand;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.store.SortOrder;

/**
 * Another device of the user's account, made of the app's own command classes: it logs in at the
 * account server (key, seed, login), takes a cross key for one of the account's devices and logs
 * in to that device through the broker (cross key, login).
 */
public class Peer {

    public final TransferChannel acenter = new TransferChannel();
    public FileTransferChannel device;
    private final String user;
    private final String password;
    private final String key;

    public Peer(int accountPort, String user, String password) {
        this.user = user;
        this.password = password;
        acenter.setRemoteAddress("127.0.0.1", accountPort);
        CancellableRequest cmd = new EncKeyRequest(acenter, user);
        cmd.execute();
        key = new String(TextUtil.fromHexString(
                TextUtil.cryptTextWithKey(((PasswordKeyResponse) cmd.getResponse()).getEncKey(), password, false)));
        cmd = new SeedRequest(acenter);
        cmd.execute();
        cmd = new LoginCommand(acenter, user, password, key, null, ((ValueResponse) cmd.getResponse()).getStrValue());
        cmd.execute();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), ((AppStatusResponse) cmd.getResponse()).getResCode());
    }

    /** The device upid through the broker at brokerPort, logged in as the account's super user. */
    public FileTransferChannel connect(int brokerPort, String upid) {
        assertEquals(ResultCode.MRET_SUCCESS, connect(brokerPort, upid, 0, 0));
        return device;
    }

    /**
     * Logs in to the device upid through the broker as the account's super user, or with a wait id
     * as this user for the wait (its id and long id) that another user's device holds; returns the
     * login's result.
     */
    public ResultCode connect(int brokerPort, String upid, int waitId, long longWaitId) {
        CancellableRequest cmd = new DeviceQueryRequest(acenter, user, upid, true);
        cmd.execute();
        PasswordKeyResponse cross = (PasswordKeyResponse) cmd.getResponse();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), cross.getResCode());
        String crossKey = new String(TextUtil.fromHexString(TextUtil.cryptTextWithKey(cross.getEncryptedKey(), key, false)));

        device = FileTransferChannel.create("127.0.0.1", brokerPort, upid, null, new ResultHolder());
        assertNotNull(device);
        cmd = new CrossKeyConnect(device, acenter, crossKey, cross.getKeyIndex());
        cmd.execute();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), ((ValueResponse) cmd.getResponse()).getResCode());
        device.setSessionKey(cross.getServerKey());
        Login login = new Login(device, user, key, password, null, true, acenter);
        login.setSuperUser(0 == waitId);
        login.setWait(waitId, longWaitId);
        login.setVerifyReply(true);
        login.execute();
        return ResultCode.fromCode(((AppStatusResponse) login.getResponse()).getResCode());
    }

    /** The names of a folder of the connected device, in name order. */
    public String list(String path) {
        CancellableRequest cmd = new ListDirCommand(device, path, 0, -1, SortOrder.SortByName, true, false);
        cmd.execute();
        DirectoryListResponse list = (DirectoryListResponse) cmd.getResponse();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), list.getResCode());
        List<String> names = new ArrayList<>();
        for (Object e : list.getList())
            names.add(((DirectoryEntryResponse) e).getDispName());
        return names.toString();
    }

    public void close() {
        if (device != null)
            device.close();
        acenter.release();
    }
}

package net.zenvalin.android.clnt.command;

import static org.junit.Assert.assertEquals;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

import org.junit.After;
import org.junit.Test;

import standin.StandIns;

/**
 * Registration (adduser, as the registration screen sends it) and the login chain of the login
 * screen (getenckey, getseed, login) through the app's own command classes against the account
 * server stand-in, reached through the acenter setting: the id is then taken, the right password
 * is accepted, a wrong one refused. Commands given no channel open their own to the same server.
 */
public class AccountLoginTest {

    private final StandIns standIns = new StandIns();

    @After
    public void tearDown() throws Exception {
        standIns.stop();
        System.clearProperty("zenvalin.acenter.host");
        System.clearProperty("zenvalin.acenter.port");
    }

    private int login(String user, String password) {
        TransferChannel channel = new TransferChannel();
        try {
            channel.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
            CancellableRequest cmd = new EncKeyRequest(channel, user);
            cmd.execute();
            PasswordKeyResponse keyResponse = (PasswordKeyResponse) cmd.getResponse();
            assertEquals(ResultCode.MRET_SUCCESS.getCode(), keyResponse.getResCode());
            String key = new String(TextUtil.fromHexString(TextUtil.cryptTextWithKey(keyResponse.getEncKey(), password, false)));
            cmd = new SeedRequest(channel);
            cmd.execute();
            String seed = ((ValueResponse) cmd.getResponse()).getStrValue();
            cmd = new LoginCommand(channel, user, password, key, null, seed);
            cmd.execute();
            return ((AppStatusResponse) cmd.getResponse()).getResCode();
        } finally {
            channel.release();
        }
    }

    @Test
    public void registeredAccountLogsInWrongPasswordIsRefused() throws Exception {
        standIns.start(0, 0);
        System.setProperty("zenvalin.acenter.host", "127.0.0.1");
        System.setProperty("zenvalin.acenter.port", String.valueOf(standIns.accountPort));
        TransferChannel channel = new TransferChannel();
        channel.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
        CancellableRequest cmd = new AddUserCommand(channel, "alice", "right-pw", "alice@example.org", "Alice");
        cmd.execute();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), ((ValueResponse) cmd.getResponse()).getResCode());
        cmd = new CheckUserCommand(channel, "alice");
        cmd.execute();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), ((ValueResponse) cmd.getResponse()).getResCode());
        channel.release();

        assertEquals(ResultCode.MRET_SUCCESS.getCode(), login("alice", "right-pw"));
        assertEquals(ResultCode.MRET_ERR_INVALID_PASSWD.getCode(), login("alice", "wrong-pw"));
    }

    @Test
    public void commandsWithoutChannelReachAccountServer() throws Exception {
        standIns.start(0, 0);
        System.setProperty("zenvalin.acenter.host", "127.0.0.1");
        System.setProperty("zenvalin.acenter.port", String.valueOf(standIns.accountPort));
        standIns.accounts.addUser("bob", "pw-bob", "Bob", "bob@example.org");
        standIns.accounts.addUser("carol", "pw-carol", "Carol", "carol@example.org");
        standIns.accounts.user("carol").sharedWith.add("bob");

        CancellableRequest cmd = new ListShareFriendsCommand(null, "bob");
        cmd.execute();
        UserListResponse friends = (UserListResponse) cmd.getResponse();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), friends.getResCode());
        assertEquals(1, friends.getUsers().size());

        // their own channel has no seed and no login, nor a password under the user's key, so the
        // server refuses them, but it answers
        cmd = new DeviceListRequest(null, "bob", false);
        cmd.execute();
        assertEquals(ResultCode.MRET_ERR_NOT_LOGIN.getCode(), ((BaseResponse) cmd.getResponse()).getResCode());
        cmd = new LoginCommand(null, "bob", "pw-bob", "", null, "");
        cmd.execute();
        assertEquals(ResultCode.MRET_ERR_INVALID_PASSWD.getCode(), ((BaseResponse) cmd.getResponse()).getResCode());
        cmd = new DeviceQueryRequest(null, "bob", "carol");
        cmd.execute();
        assertEquals(ResultCode.MRET_ERR_NOT_LOGIN.getCode(), ((BaseResponse) cmd.getResponse()).getResCode());
        cmd = new LoginCheckCommand(null, "bob", "pw-bob");
        cmd.execute();
        assertEquals(ResultCode.MRET_ERR_INVALID_PASSWD.getCode(), ((BaseResponse) cmd.getResponse()).getResCode());
        cmd = new LogDevOffCommand(null, "bob", "pw-bob", "", "");
        cmd.execute();
        assertEquals(ResultCode.MRET_ERR_INVALID_PASSWD.getCode(), ((BaseResponse) cmd.getResponse()).getResCode());
        cmd = new OpenConnCommand(null, "127.0.0.1", 0L, "bob", "pw-bob", "");
        cmd.execute();
        assertEquals(ResultCode.MRET_ERR_INVALID_PASSWD.getCode(), ((BaseResponse) cmd.getResponse()).getResCode());
        cmd = new CheckFreeDataCommand(null, 1L, "bob", "pw-bob", "");
        cmd.execute();
        assertEquals(ResultCode.MRET_ERR_INVALID_PASSWD.getCode(), ((BaseResponse) cmd.getResponse()).getResCode());
        cmd = new EncKeyRequest(null, "bob");
        cmd.execute();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), ((BaseResponse) cmd.getResponse()).getResCode());
    }
}

package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.IdType;
import net.zenvalin.android.clnt.command.ReceiveRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.archive.TextUtil;
import start.RunningApp;
import standin.Accounts;

/**
 * A file message waiting at the account server for the phone: the log-in fetches it, the message
 * notice opens, and its list shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecvMsgJobTest extends RunningApp {

    @Before
    public void addUsers() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        servers.accounts.addUser("bob", "secret2", "Bob", "");
    }

    @Test
    public void aWaitingMessageOpensItsNoticeAndList() throws Exception {
        Accounts.Device phone = servers.accounts.device("bob",
                AppPrefs.getDeviceId2(RuntimeEnvironment.getApplication(), "bob"), "phone");
        // the message as alice's send relays it (relaymsg keeps it decrypted)
        Map<String, String> picked = new LinkedHashMap<String, String>();
        picked.put("a.jpg", "f;10");
        ReceiveRequest relay = new ReceiveRequest(null, "key", IdType.UPID, phone.upid);
        relay.buildMessage(0, 1, "file-7", "20991231235959", "Alice's PC", "dist", "up-alice-pc", "alice",
                "Alice", "/shared/photos", 1, "", "", "hello bob", false, picked, false, true, false, 10L);
        servers.accounts.addMessage("alice", phone.upid,
                TextUtil.cryptTextWithKey(relay.buildRequest().split("\n")[2], "key", false));

        Activity devList = host.logIn("bob", "secret2");
        Intent notice = host.nextScreen(devList, 15000);
        assertNotNull("the fetched message opens its notice", notice);
        assertEquals(SFLRecvMsgNotiActivity.class.getName(), notice.getComponent().getClassName());

        Activity noticeScreen = host.open(notice);
        Intent list = host.nextScreen(noticeScreen, 3000);
        assertEquals(SFLRecvMsgListActivity.class.getName(), list.getComponent().getClassName());
        SFLRecvMsgListActivity messages = (SFLRecvMsgListActivity) host.open(list);
        host.run(2000);
        assertEquals(1, messages.adapter.getCount());
        android.view.View row = messages.adapter.getView(0, null, messages.historyList);
        assertEquals("From Alice (alice)", ((TextView) row.findViewById(R.id.sflrecvmsglistcell_sender)).getText().toString());
    }
}

package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.IdType;
import net.zenvalin.android.clnt.command.ReceiveRequest;

/**
 * A file message as the sender relays it (ReceiveRequest, with the values in the order
 * SendFileWork.uploadFile passes them) and as the message list reads it to save the files
 * (RecvMsgSession).
 */
public class RecvMsgSessionTest {

    @Test
    public void savingReadsTheSendersSelection() {
        Map<String, String> picked = new LinkedHashMap<String, String>();
        picked.put("a.jpg", "f;10");
        picked.put("trip", "d;0");
        ReceiveRequest request = new ReceiveRequest(null, "key", IdType.UPID, "up-bob");
        // wait id and device index, note and expiry, holding device's upid and name, its owner,
        // sender's name and id, first file, count, folder, single file and its description
        request.buildMessage(7, 3, "our walk", "20261231235959", "up-alice-pc", "Alice's PC", "alice", "Alice Moor",
                "alice", "a.jpg", 2, "/shared/photos", "", "", false, picked, false, true, false, 2048L);
        // relaymsg, the addressee, then the message, each line encrypted with the key
        String relayed = TextUtil.cryptTextWithKey(request.buildRequest().split("\n")[2], "key", false);

        RecvMsgSession session = new RecvMsgSession(null);
        assertEquals(ResultCode.MRET_SUCCESS, session.prepareSave(relayed, false));

        Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expiry.clear();
        expiry.set(2026, Calendar.DECEMBER, 31, 23, 59, 59);
        assertEquals(expiry.getTimeInMillis() / 1000, session.expireTime);
        assertEquals(7, session.option1);
        assertEquals(3, session.option2);
        assertEquals("Alice's PC", session.userName);
        assertEquals("up-alice-pc", session.serverName);
        assertEquals("alice", session.fileId);
        assertEquals("/shared/photos", session.saveName);
        assertEquals("a.jpg", session.subPath);
        assertFalse(session.allFiles);
        assertTrue(session.directDownload);
        assertEquals("f;10", session.selectedItems.get("a.jpg"));
        assertEquals("d;0", session.selectedItems.get("trip"));

        // the file list alone stops before the selection
        RecvMsgSession listOnly = new RecvMsgSession(null);
        assertEquals(ResultCode.MRET_SUCCESS, listOnly.prepareSave(relayed, true));
        assertEquals(null, listOnly.selectedItems);
    }
}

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
 * A file message as the sender relays it (ReceiveRequest) and as the message list reads it to save
 * the files (RecvMsgSession).
 */
public class RecvMsgSessionTest {

    @Test
    public void savingReadsTheSendersSelection() {
        Map<String, String> picked = new LinkedHashMap<String, String>();
        picked.put("a.jpg", "f;10");
        picked.put("trip", "d;0");
        ReceiveRequest request = new ReceiveRequest(null, "key", IdType.UPID, "up-bob");
        request.buildMessage(0, 1, "file-7", "20261231235959", "Alice's PC", "dist", "up-alice-pc", "alice",
                "Alice", "/shared/photos", 2, "", "", "", false, picked, false, true, false, 2048L);
        // relaymsg, the addressee, then the message, each line encrypted with the key
        String relayed = TextUtil.cryptTextWithKey(request.buildRequest().split("\n")[2], "key", false);

        RecvMsgSession session = new RecvMsgSession(null);
        assertEquals(ResultCode.MRET_SUCCESS, session.prepareSave(relayed, false));

        Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expiry.clear();
        expiry.set(2026, Calendar.DECEMBER, 31, 23, 59, 59);
        assertEquals(expiry.getTimeInMillis() / 1000, session.expireTime);
        assertEquals("alice", session.userName);
        assertEquals("up-alice-pc", session.serverName);
        assertEquals("/shared/photos", session.saveName);
        assertEquals("file-7", session.fileId);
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

package net.zenvalin.android.client.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.StringHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientSessionTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void storedMessagesAreListedAndCountedUntilRead() throws Exception {
        assertEquals(ResultCode.MRET_SUCCESS, ClientSession.connect(temp.newFolder("recv").getAbsolutePath()));
        ClientSession store = ClientSession.getInstance();

        // an update needs a stored message
        assertEquals(ResultCode.MRET_ERR_NO_EXIST, store.updateMessage(5L, "x", "y"));
        FileMessage message = new FileMessage();
        store.saveEntry(5L, message.serialize(), "info5");
        store.saveEntry(9L, message.serialize(), "info9");

        List ids = new ArrayList();
        assertEquals(ResultCode.MRET_SUCCESS, store.fetchList(ids, true));
        assertEquals(Arrays.asList(9L, 5L), ids);

        IntHolder unchecked = new IntHolder();
        store.fetchUncheckedCount(unchecked);
        assertEquals(2, unchecked.count);

        StringHolder text = new StringHolder();
        StringHolder info = new StringHolder();
        assertEquals(ResultCode.MRET_SUCCESS, store.loadMessage(5L, text, info));
        assertEquals("info5", info.text);
        message.parseMessage(text.text);
        message.setRead(true);
        assertEquals(ResultCode.MRET_SUCCESS, store.updateMessage(5L, message.serialize(), info.text));
        store.fetchUncheckedCount(unchecked);
        assertEquals(1, unchecked.count);

        assertEquals(ResultCode.MRET_SUCCESS, store.deleteMessage(9L));
        assertEquals(ResultCode.MRET_ERR_NO_EXIST, store.execute(9L));
    }
}

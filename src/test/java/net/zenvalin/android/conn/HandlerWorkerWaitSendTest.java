package net.zenvalin.android.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileCacheManager;
import net.zenvalin.android.client.common.WaitSendDbManager;
import net.zenvalin.android.response.FileWaitResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.store.ResponseParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A waitsend registration shares the named files of a folder until it is cancelled: the reply
 * counts what it shares, the stored record answers a peer login for its id, and a cancelsend
 * stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlerWorkerWaitSendTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private void write(File dir, String name, int size) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(new byte[size]);
        out.close();
    }

    @Test
    public void waitSendSharesThenCancels() throws IOException {
        WaitSendDbManager.getInstance().setDirectory(temp.newFolder("db"));
        FileCacheManager.getInstance().setCacheDir(temp.newFolder("cache"));
        File dir = temp.newFolder("share");
        write(dir, "a.jpg", 10);
        write(dir, "b.txt", 20);
        write(dir, "c.mp3", 30);

        ResponseParser parser = new ResponseParser();
        parser.parse("waitsend\nfriend\nlist\tend\n" + dir.getAbsolutePath()
                + "\npositive\twaittime:600;allowdevcnt:1\na.jpg\nc.mp3");
        FileWaitResponse wait = new FileWaitResponse();
        HandlerWorker.processRequest(parser, true, "me", wait);

        assertEquals(ResultCode.MRET_SUCCESS.getCode(), wait.getResCode());
        assertEquals(2, wait.getFileCount());
        assertEquals(40L, wait.getTotalSize());
        assertEquals("a.jpg", wait.getFirstFileName());

        HandlerWorker.WaitRecord info = new HandlerWorker.WaitRecord();
        assertEquals(ResultCode.MRET_SUCCESS, HandlerWorker.getTransferInfo(wait.getWaitId(), "", info));
        assertTrue(info.longWaitId > 0);

        parser.parse("cancelsend\n" + wait.getWaitId() + "\t0\ncancel");
        ValueResponse cancel = new ValueResponse();
        HandlerWorker.processRequest(parser, true, "", cancel);
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), cancel.getResCode());
        assertEquals(ResultCode.MRET_ERR_NO_EXIST, HandlerWorker.getTransferInfo(wait.getWaitId(), "", info));
    }
}

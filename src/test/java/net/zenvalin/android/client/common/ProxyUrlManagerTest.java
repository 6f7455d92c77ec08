package net.zenvalin.android.client.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.archive.ResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyUrlManagerTest {

    @Test
    public void mediaUrlRoundTripsThroughTheLocalUrl() {
        ProxyUrlManager manager = ProxyUrlManager.getInstance();
        String url = ProxyUrlManager.buildPtpUrl("owner", "device7", "/Music/Best Of/song.mp3", "f123", false,
                MediaQuality.HIGH, "", "", false, false);

        FileRequestInfo info = new FileRequestInfo();
        assertEquals(ResultCode.MRET_SUCCESS, info.parse(url));
        assertEquals("owner", info.token);
        assertEquals("device7", info.ptpServer);
        assertEquals("f123", info.fileId);
        assertEquals("/Music/Best Of/song.mp3", info.filePath);
        assertEquals(MediaQuality.HIGH, info.quality);
        assertFalse(info.isVideo);

        // a player gets a short URL, which the proxy maps back to the media form
        String local = manager.toLocalUrl(url);
        String requestPath = local.substring(local.indexOf('/', "http://".length()));
        assertEquals(ProxyUrlManager.toLocalPath(url, null), manager.lookupLocalUrl(requestPath));
        assertEquals("high", ProxyUrlManager.extractQualityParam(local));
        assertEquals("", ProxyUrlManager.extractQualityParam("/sdcard/Music/song.mp3"));

        // a released stream stops: its name becomes reserved
        String stream = manager.newStreamId();
        assertFalse(manager.isReservedName(stream));
        manager.releaseStream(stream);
        assertTrue(manager.isReservedName(stream));
    }

    @Test
    public void proxyAnswersUnknownMediaWithNotFound() throws Exception {
        ProxyUrlManager manager = ProxyUrlManager.getInstance();
        assertTrue(manager.start(RuntimeEnvironment.getApplication()));
        try {
            int port = manager.getPort();
            assertTrue(port > 0);
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + port + "/no/such/song.mp3").openConnection();
            assertEquals(404, connection.getResponseCode());
            InputStream body = connection.getErrorStream();
            String page = new java.util.Scanner(body, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("/no/such/song.mp3"));
            connection.disconnect();
        } finally {
            manager.stop();
        }
        assertEquals(0, manager.getPort());
    }
}

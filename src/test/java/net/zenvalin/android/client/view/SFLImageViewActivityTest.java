package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import app.archive.ResultCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An image of this device (no device id as temp prefix) is copied into its temp file; a missing
 * source fails, and nothing is fetched once the viewer is closing.
 */
@RunWith(RobolectricTestRunner.class)
public class SFLImageViewActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void localFetchFailsForMissingFileAndStopsWhenClosing() throws Exception {
        SFLImageViewActivity viewer = new SFLImageViewActivity();
        File target = new File(temp.getRoot(), "TMP_a.jpg");
        String missing = new File(temp.getRoot(), "a.jpg").getAbsolutePath();

        assertEquals(ResultCode.MRET_ERR_FAIL, viewer.fetchImage("", "", 0L, missing, false, target));
        assertFalse(target.exists());

        viewer.closing = true;
        assertEquals(ResultCode.MRET_ERR_CANCELED, viewer.fetchImage("", "", 0L, missing, false, target));
    }
}

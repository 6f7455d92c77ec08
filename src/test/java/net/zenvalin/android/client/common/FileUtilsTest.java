package net.zenvalin.android.client.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import app.archive.ResultCode;
import net.zenvalin.store.LongHolder;
import net.zenvalin.store.StringHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File write(File dir, String name, int size) throws IOException {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void typesFollowTheExtension() {
        assertEquals("mp3", FileUtils.getFileExtension("/music/a.b/Song.mp3"));
        assertEquals("", FileUtils.getFileExtension("/music/a.b/README"));
        assertTrue(FileUtils.isAudioFile("Song.MP3"));
        assertTrue(FileUtils.isVideoFile("clip.mkv"));
        assertTrue(FileUtils.isImageFile("photo.jpeg"));
        assertFalse(FileUtils.isMediaFile("notes.txt"));
        assertEquals("image/png", FileUtils.getMimeType("PNG"));
    }

    @Test
    public void deleteFilesRemovesOnlyTheNamedEntries() throws IOException {
        File dir = temp.newFolder("share");
        write(dir, "keep.txt", 3);
        write(dir, "drop.txt", 3);
        File sub = new File(dir, "sub");
        sub.mkdir();
        write(sub, "inner.jpg", 5);

        ResultCode result = FileUtils.deleteFiles(null, dir, new java.util.HashSet<String>(
                java.util.Arrays.asList("drop.txt", "sub")), true, false, null, null);

        assertEquals(ResultCode.MRET_SUCCESS, result);
        assertTrue(new File(dir, "keep.txt").exists());
        assertFalse(new File(dir, "drop.txt").exists());
        assertFalse(sub.exists());
        assertTrue(dir.exists());
        assertEquals(ResultCode.MRET_ERR_NO_EXIST,
                FileUtils.deletePath(null, new File(dir, "none"), true, true, false, false, null));
    }

    @Test
    public void collectStatsCountsEntriesSizesAndTypes() throws IOException {
        File dir = temp.newFolder("stats");
        write(dir, "a.mp3", 10);
        write(dir, "skip.mp4", 100);
        File sub = new File(dir, "sub");
        sub.mkdir();
        write(sub, "b.JPG", 5);
        int[] entries = new int[1];
        StringHolder types = new StringHolder();
        LongHolder sizes = new LongHolder();

        ResultCode result = FileUtils.collectStats(dir, false, Collections.singleton("skip.mp4"), true,
                entries, types, sizes);

        assertEquals(ResultCode.MRET_SUCCESS, result);
        assertEquals(3, entries[0]);
        assertEquals(15L, sizes.amount);
        assertEquals("jpg,mp3", types.text);
    }
}

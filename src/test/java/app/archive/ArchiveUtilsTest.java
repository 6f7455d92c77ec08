package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A zip made by compressFiles is browsed as a folder: a path inside it resolves to the archive,
 * its folders list before its files, an entry opens as a stream, and extracting restores the files.
 */
public class ArchiveUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void zipIsBrowsedLikeAFolder() throws Exception {
        File src = tmp.newFolder("src");
        write(new File(src, "docs/a.txt"), "alpha");
        write(new File(src, "b.txt"), "beta");
        File zip = new File(tmp.getRoot(), "out/pack.zip");

        ResultCode rc = ArchiveUtils.compressFiles(ArchiveType.ZIP,
                new File[] { new File(src, "docs"), new File(src, "b.txt") }, zip, null, "UTF-8", false, null);
        assertEquals(ResultCode.MRET_SUCCESS, rc);
        assertEquals("zip", ArchiveUtils.getExtension(zip.getName()));
        assertEquals("", ArchiveUtils.getExtension("b.txt"));
        assertEquals(zip, ArchiveUtils.resolveArchiveFile(zip.getPath() + "/docs/a.txt"));
        assertNull(ArchiveUtils.resolveArchiveFile(new File(src, "b.txt").getPath()));

        FileInfo[] top = ArchiveUtils.listEntries(zip, zip.getPath(), null, null);
        assertEquals(2, top.length);
        assertEquals("docs", top[0].name);
        assertTrue(top[0].selected);
        assertEquals("b.txt", top[1].name);
        assertEquals(4, top[1].size);

        StreamSource s = ArchiveUtils.openEntry(zip, zip.getPath() + "/docs/a.txt", null, null, null);
        InputStream in = s.getStream();
        byte[] buf = new byte[16];
        int n = in.read(buf);
        s.close();
        assertEquals("alpha", new String(buf, 0, n, "UTF-8"));
        assertEquals(5, s.getLength());

        File dest = tmp.newFolder("dest");
        assertEquals(ResultCode.MRET_SUCCESS, ArchiveUtils.extractArchive(zip.getPath(), dest.getPath(), null, false, null, null));
        assertTrue(new File(dest, "docs/a.txt").isFile());
        assertEquals(4, new File(dest, "b.txt").length());
    }
}

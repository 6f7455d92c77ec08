package net.zenvalin.android.client.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Trims a cache directory: while the files in it (sub folders included) take more than the size
 * limit, the oldest files older than the age limit are deleted. Empty sub folders left behind are
 * removed.
 */
class CacheTrimmer {

    private CacheTrimmer() {
    }

    /**
     * @param dir       the cache directory
     * @param sizeLimit bytes the directory may keep
     * @param maxAge    milliseconds a file is kept at least
     */
    static void trim(File dir, long sizeLimit, long maxAge) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        List<File> files = new ArrayList<File>();
        long total = collect(dir, files);
        if (total <= sizeLimit) {
            return;
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (total <= sizeLimit || now - file.lastModified() <= maxAge) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                total -= length;
            }
        }
        removeEmptyFolders(dir);
    }

    private static long collect(File dir, List<File> files) {
        long total = 0L;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    if (!FileUtils.isSymbolicLink(child)) {
                        total += collect(child, files);
                    }
                } else {
                    files.add(child);
                    total += child.length();
                }
            }
        }
        return total;
    }

    private static void removeEmptyFolders(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !FileUtils.isSymbolicLink(child)) {
                    removeEmptyFolders(child);
                    String[] left = child.list();
                    if (left != null && left.length == 0) {
                        child.delete();
                    }
                }
            }
        }
    }
}

package app.archive;

import java.io.File;
import java.io.OutputStream;

/**
 * Opens output for a file, optionally appending to it, and makes sure a directory exists and can
 * be written (check).
 */
public interface FileHandler
{
    OutputStream openOutput(File file, boolean append) throws java.io.IOException;
    boolean check(File file);
}

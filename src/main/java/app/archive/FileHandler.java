package app.archive;

import java.io.File;
import java.io.OutputStream;

/**
 * Opens output for a file, optionally appending to it, and checks a file.
 */
public interface FileHandler
{
    OutputStream openOutput(File file, boolean append);
    boolean check(File file);
}
